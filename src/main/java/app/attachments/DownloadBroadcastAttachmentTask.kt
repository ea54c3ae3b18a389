package app.attachments

import android.content.Context
import android.os.AsyncTask
import app.chat.broadcast.BroadcastMessageAdapter2
import app.events.AttachmentTransferFinishedEvent
import app.files.FileService
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.DatabaseManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Downloads the file of a broadcast post's attachment, stores it encrypted under its key and
 * records where; the rows of the post then show it as downloaded.
 */
class DownloadBroadcastAttachmentTask(
    private val fileService: FileService,
    private val attachment: Attachment,
    private val context: Context,
) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): Boolean {
        Thread.currentThread().name = "Salt-AT-DownloadBroadcastAttachment - " + attachment.id
        return try {
            OkHttpClient().newCall(Request.Builder().url(attachment.url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Timber.e("Failed to download broadcast attachment %d: %d", attachment.id, response.code)
                    return false
                }
                attachment.local_path = fileService.storeDownloadedAttachment(response.body!!.byteStream(), attachment)
                DatabaseManager.getAttachmentDao().updateInTx(attachment)
                attachment.local_path != null
            }
        } catch (e: Exception) {
            Timber.e("Failed to download broadcast attachment ${attachment.id}: $e")
            false
        }
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: Boolean) {
        // The rows stop showing progress for this attachment, and refresh on the event.
        BroadcastMessageAdapter2.downloadingPlayers.remove(attachment.id.toInt())
        EventBus.getDefault().post(AttachmentTransferFinishedEvent(attachment.id, result))
    }
}
