package app.attachments

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import app.files.FileService
import java.io.File

/**
 * Keeps a video just recorded on the capture screen: it is either handed back to the screen that
 * asked for it (returnResult) or sent to [jid] as an attachment.
 */
class SaveVideoTask(
    private val activity: Activity,
    private val video: File,
    private val jid: String,
    private val returnResult: Boolean,
    private val fileService: FileService,
) {

    fun execute() {
        activity.runOnUiThread {
            val uri = fileService.getFileUri(video)
            if (returnResult) {
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("extra_video_uri", uri))
                activity.finish()
            } else {
                fileService.sendFile(uri, jid, {}).observe(activity as LifecycleOwner) { activity.finish() }
            }
        }
    }
}
