package app.attachments

import android.app.Activity
import android.content.Intent
import app.files.FileService
import com.fenvotor.saltim.media.camera.CameraActivity
import timber.log.Timber

/**
 * Keeps a picture just taken on the capture screen: it is written to the temporary folder, then
 * either handed back to the screen that asked for it (returnResult) or shown on the camera screen
 * to be sent to [jid].
 */
class SavePictureTask(
    private val activity: Activity,
    private val data: ByteArray?,
    private val jid: String,
    private val returnResult: Boolean,
    private val fileService: FileService,
) {

    fun execute() {
        val jpeg = data ?: return
        Thread {
            try {
                val file = fileService.createImageTempFile()
                file.writeBytes(jpeg)
                val uri = fileService.getFileUri(file)
                activity.runOnUiThread {
                    if (returnResult) {
                        activity.setResult(Activity.RESULT_OK, Intent().putExtra("extra_image_uri", uri))
                    } else {
                        activity.startActivity(Intent(activity, CameraActivity::class.java)
                            .putExtra("IMAGE", uri)
                            .putExtra("IS_GIF", false)
                            .putExtra("EXTRA_CONTACT_JID", jid)
                            .putExtra("TAKEN_VIA_CAMERA", true))
                    }
                    activity.finish()
                }
            } catch (e: Exception) {
                Timber.e(e, "Could not save the picture taken")
            }
        }.start()
    }
}
