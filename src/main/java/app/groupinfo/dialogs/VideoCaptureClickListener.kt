package app.groupinfo.dialogs

import android.view.View
import app.contacts.SettingsFragment
import app.dialogs2.BurnOptionsDialog
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.activities.VideoRecordListener
import java.io.File
import java.util.Date

/**
 * Click listener shared by three screens; [type] tells which one [owner] is. Type 0 is the capture
 * screen's button in video mode: a first tap starts recording into a new file, the next one stops
 * it. Type 1 is the contact burn dialog's "messages": the contact's conversations are burnt. Type 2
 * is the settings' "find message by id". A mismatched owner throws on the cast.
 */
class VideoCaptureClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> with(owner as CaptureActivity) {
                if (recordingStartTime == null) {
                    videoFile = File(cacheDir, "VID_${System.currentTimeMillis()}.mp4")
                    textureView.addCameraListener(VideoRecordListener(this))
                    textureView.startCapturingVideo(videoFile)
                    recordingStartTime = Date()
                    videoDuration.visibility = View.VISIBLE
                    videoHandler.post(videoTimerRunnable)
                } else {
                    textureView.stopCapturingVideo()
                    recordingStartTime = null
                    videoHandler.removeCallbacks(videoTimerRunnable)
                }
            }
            1 -> with(owner as BurnOptionsDialog) {
                burnService.burnContactConversations(contact)
                dismiss()
            }
            2 -> (owner as SettingsFragment).settingsClickListener.openFindMessageById()
        }
    }
}
