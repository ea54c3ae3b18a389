/*
 * Downloads a message's attachment on an AsyncTask background thread, stores it through
 * FileService, fills in a missing thumbnail and saves the attachment row. ProgressInterceptor
 * reads this task's message while the request runs, so the message needs a correlation_id before
 * the task starts. The Boolean result from doInBackground goes to onPostExecute on the main
 * thread. There the message is reloaded from the database, its attachment is copied to messages
 * sharing its correlation id when MPop is enabled, and an AttachmentDownloadEvent is posted.
 */
package app.attachments

import android.os.AsyncTask
import android.util.Base64
import events.AttachmentDownloadEvent
import app.files.FileService
import app.messages.MessageRepository
import app.device.PreferenceService
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.attachments.ProgressResponseBody
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.IOException

/**
 * message is a var because ProgressInterceptor reads it during the request and onPostExecute
 * replaces it with the reloaded database row.
 */
class DownloadAttachmentTask(
        var message: Message2?,
        private val fileService: FileService,
        private val preferenceService: PreferenceService,
        private val messageRepository: MessageRepository,
) : AsyncTask<Void, Void, Boolean>() {


    private val logTag = "[DL-ATTACHMENT]"

    override fun doInBackground(vararg params: Void): Boolean? {

        // Naming the thread with the attachment id ties thread dumps and logs to one download.
        Thread.currentThread().name = "Salt-AT-DownloadAttTask - " + message?.attachment_id
        // Copied into a local so the null checks below smart-cast it; the mutable property itself
        // cannot be smart-cast.
        val message = message
        val attachment = message?.attachment
        when {

            // Null param error
            message == null -> {
                Timber.i("$logTag message is null. Cannot continue")
                return false
            }
            // Attachment is null
            attachment == null -> {
                Timber.i("$logTag" + "[" + message.packet_id + "] message attachment is null. Cannot continue")
                return false
            }
            // Task is cancelled, return
            isCancelled -> {
                Timber.i("$logTag" + "[" + message.packet_id + "]" +
                        "[" + message.attachment?.id + "] this task is cancelled. Cannot continue")
                return false
            }
        }

        try {
            // Each task builds its own client, and the network interceptor wraps every response
            // body in a ProgressResponseBody.
            val httpClient = OkHttpClient.Builder()
                    .addNetworkInterceptor(ProgressInterceptor(this))
                    .build()
            var response: Response? = null
            try {
                Timber.i("$logTag[${message.packet_id}][${attachment.id}] attempting attachment download")

                val request = Request.Builder()
                        .url(attachment.url)
                        .build()
                val call = httpClient.newCall(request)
                response = call.execute()

                // A non-2xx response becomes an IOException, which the catch below turns into a
                // false result.
                if (!response.isSuccessful) {
                    throw IOException(response.toString())
                }

                // The cast relies on ProgressInterceptor having replaced the body; a failed cast
                // also lands in the catch and yields false.
                val responseBody = response.body as ProgressResponseBody
                // The path returned by FileService becomes local_path; a null path skips thumbnail
                // creation below.
                attachment.local_path = fileService.storeDownloadedAttachment(responseBody.byteStream(), attachment)
                if (attachment.local_path != null && attachment.thumbnail_data == null) {
                    try {
                        val thumbnail = fileService.getThumbnail(attachment)
                        val base64 = AttachmentUtils.bitmapToBase64(thumbnail)
                        // The Base64 text from bitmapToBase64 is decoded back into bytes, so
                        // thumbnail_data holds binary image data.
                        attachment.thumbnail_data = Base64.decode(base64, Base64.DEFAULT)
                    } catch (e: java.lang.Exception) {
                        // A thumbnail failure is only logged; the download still counts as
                        // successful and the attachment is still saved.
                        Timber.e(e, "Thumbnail data was missing and failed to create it when downloading attachment")
                    }
                }

                val attachDao = DatabaseManager.getAttachmentDao()
                // Persists the new local_path and any generated thumbnail.
                attachDao.updateInTx(attachment)

                if (message.outgoing) {
                    // Outgoing attachments are announced after a short delay
                    GlobalScope.launch {
                        delay(1000)
                        EventBus.getDefault().post(AttachmentEvents.AttachmentDataReceived())
                    }
                } else {
                    // Incoming attachments are announced at once, from the background thread.
                    EventBus.getDefault().post(AttachmentEvents.AttachmentDataReceived())
                }

                return true
            } catch (e: Exception) {
                Timber.e("$logTag[${message.packet_id}][${attachment.id}] failed to download: $e")
                return false
            } finally {
                // Runs on success and failure alike; response stays null if execute threw before
                // returning.
                response?.close()
                response?.body?.close()
            }
        } catch (e: Exception) {
            // Catches failures outside the inner try, such as building the client.
            Timber.e("$logTag[${message.packet_id}][${attachment.id}] Error downloading attachment: $e")
            return false
        }
    }

    override fun onPostExecute(isSuccessful: Boolean) {
        val isTaskCancelled = isCancelled
        if (isTaskCancelled) {
            Timber.i("$logTag" + "[" + message?.packet_id + "]" +
                    "[" + message?.attachment?.id + "] task was cancelled between pre + post execute. Returning")
            return
        }


        // Read before message is replaced by the reload below, so the event carries the path set
        // during the download.
        val localPath = message?.attachment?.local_path
        val status: Boolean
        if (!isSuccessful) {
            Timber.e("$logTag" + "[" + message?.packet_id + "]" +
                    "[" + message?.attachment?.id + "] Download failed")
            status = false
        } else {
            Timber.i("$logTag" + "[" + message?.packet_id + "]" +
                    "[" + message?.attachment?.id + "] Download succeeded, Updating DB entry")
            // Download passed
            status = true
            // update the correlation id mappings
            val queryBuilder = DatabaseManager.getMessageDao().queryBuilder()
            queryBuilder.where(MessageDao.Properties.Id.eq(message!!.id))
            // The message is reloaded by id so correlation_id and attachment reflect the stored
            // row; if no row matches, unique() gives null and the steps below are skipped.
            message = queryBuilder.unique()
            val correlationId = message?.correlation_id

            val messages = correlationId?.let { messageRepository.getByCorrelationId(it) }
            val mpopEnabled = preferenceService.isMPopEnabled()

            // Only with MPop enabled does every message sharing the correlation id receive this
            // attachment and get saved with update().
            if (mpopEnabled && messages != null) {
                for (msg in messages) {
                    msg.attachment = message?.attachment
                    msg.update()
                }
            }
        }

        // Posted on both success and failure, but only when a correlation id exists; status false
        // marks a failed download.
        message?.correlation_id?.let {
            Timber.i("$logTag" + "[" + message?.packet_id + "]" + "[" + message?.attachment?.id + "] " +
                    "posting messageDownloadComplete event for correlationId: $it")
            EventBus.getDefault().post(
                    AttachmentDownloadEvent(it, localPath, message?.group_jid, status)
            )
        }
        // A missing path is only logged and does not change the status already posted.
        if (localPath == null) {
            Timber.e("$logTag" + "[" + message?.packet_id + "]" +
                    "[" + message?.attachment?.id + "] no local path found onPostExecute")
        }
    }
}
