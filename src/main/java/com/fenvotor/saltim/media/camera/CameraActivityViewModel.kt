package com.fenvotor.saltim.media.camera

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.device.PreferenceService
import app.files.FileService
import app.files.MediaHelper
import app.media.CameraSettings
import app.scope.AppIOScope
import app.velvator.OutgoingVelvatorHandler

/**
 * Sends the picture shown on the camera screen.
 */
class CameraActivityViewModel(
    val uiScope: AppIOScope,
    val replyService: CameraSettings,
    val preferenceService: PreferenceService,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val fileService: FileService,
    val mediaHelper: MediaHelper,
) : ViewModel() {

    /** Sends the picture at [uri] to [jid] with [caption]; a pending reply is dropped. */
    fun send(uri: Uri, jid: String, caption: String): LiveData<FileService.SendResult> {
        replyService.replyId = null
        return fileService.sendFile(uri, jid, {}, caption)
    }
}
