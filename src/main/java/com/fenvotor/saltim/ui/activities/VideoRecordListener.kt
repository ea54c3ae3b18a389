/*
 * When a recording finishes, passes the activity's videoFile, peer id and result flag to
 * SaveVideoTask, or skips saving when peerJid is null.
 */
package com.fenvotor.saltim.ui.activities

import app.attachments.SaveVideoTask
import com.otaliastudios.cameraview.CameraListener
import java.io.File

class VideoRecordListener(private val activity: CaptureActivity) : CameraListener()
{
    override fun onVideoTaken(video: File)
    {
        val peerJid = activity.peerJid ?: return
        SaveVideoTask(activity, activity.videoFile, peerJid, activity.returnResult, activity.fileService).execute()
    }

}
