/*
 * Turns chat messages, broadcast messages and their attachments into JSON objects for a backup.
 * messageToJson and broadcastToJson each build one object. When the record points to an attachment
 * row, they load it through the repository and embed the result of attachmentToJson. All dates go
 * through one shared formatter. groupMasterIds carries state from one messageToJson call to the
 * next, so the order in which group messages are passed in decides which one is flagged as group
 * master.
 */
package app.backup

import android.graphics.Bitmap
import android.text.TextUtils
import app.calls.AttachmentRepository
import app.calls.ContactRepository
import app.files.FileService
import app.lifecycle.GlideProvider
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Message2
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class BackupMessageSerializer(
    val fileService: FileService,
    val attachmentDao: AttachmentRepository,
    val contactDao: ContactRepository
) {
    /**
     * A fixed pattern and locale give the same digit layout on every device; one formatter
     * instance is used by every formatDate call.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
    /**
     * Holds the correlation ids already written for group messages. Entries are only ever added,
     * so for one serializer instance each id yields is_group_master true once. Reusing the
     * instance for a later backup marks none of the previously seen ids as master.
     */
    val groupMasterIds: ArrayList<String> = arrayListOf()

    fun formatDate(date: Date): String {
        return dateFormat.format(date)
    }

    @Throws(JSONException::class)
    fun attachmentToJson(attachment: Attachment): JSONObject {
        val jsonObject = with(JSONObject()) {
            put("url", attachment.url)
            put("key", attachment.key)
            put("mime", attachment.mime)
            put("display_name", attachment.display_name)
            // A null size is written as 0 rather than left out.
            put("size", attachment.size ?: 0)
            this
        }
        // Store a thumbnail only when thumbnail data exists and the local file can be found.
        if (attachment.thumbnail_data?.isNotEmpty() == true && !attachment.local_path.isNullOrEmpty()
            && File(attachment.local_path).exists()) {
            // There are three outcomes. A decodable image gets a freshly decoded 100x100 bitmap,
            // or the stored thumbnail bytes if decoding fails. A video or PDF gets the stored
            // bytes. Any other type gets no thumbnail key at all.
            if (!attachment.mime.isNullOrEmpty() && fileService.isDecodableImage(
                    attachment)) {
                // Decode the actual file to save a better thumbnail.
                var thumbnail: Bitmap? = null
                try {
                    // submit().get() blocks the calling thread until the decode finishes; any
                    // failure leaves thumbnail null and is only logged.
                    thumbnail = GlideProvider.with(SaltIMApplication.getInstance().applicationContext)
                        .asBitmap()
                        .override(100, 100)
                        .load(File(attachment.local_path))
                        .submit()
                        .get()
                } catch (ex: Exception) {
                    Timber.e("Failed to reduce thumbnail: $ex")
                }
                jsonObject.put("thumbnail", if (thumbnail != null)
                    AttachmentUtils.bitmapToBase64(
                        thumbnail)
                else
                    AttachmentUtils.bytesToBase64(
                        attachment.thumbnail_data))
                return jsonObject
            } else if ((!attachment.mime.isNullOrEmpty() && fileService.isVideoMime(
                    attachment.mime)) || (!attachment.mime.isNullOrEmpty()
                        && fileService.isPdfMime(attachment.mime))) {
                Timber.d(
                    "Falling back to original thumbnail data for video and PDF")
                jsonObject.put("thumbnail", AttachmentUtils.bytesToBase64(
                    attachment.thumbnail_data))
                return jsonObject
            }
        }

        return jsonObject
    }

    @Throws(JSONException::class)
    fun broadcastToJson(broadcast: BroadcastMessage, localJid: String): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("packet_id", broadcast.packetId)
        if (!broadcast.correlationId.isNullOrEmpty()) {
            jsonObject.put("corr_id", broadcast.correlationId)
        }
        jsonObject.put("headline_text", broadcast.headline)
        jsonObject.put("description_text", broadcast.description)
        // Maps severity 1 to "warning", 2 to "alert" and every other value, for example 0 or 5, to
        // "announcement" after lowercasing.
        val severityLevel = when (broadcast.severity.toInt()) {
            1 -> "WARNING"
            2 -> "ALERT"
            else -> "ANNOUNCEMENT"
        }
        jsonObject.put("severity", severityLevel.lowercase(Locale.getDefault()))
        jsonObject.put("channel_id", broadcast.groupJid)
        jsonObject.put("outgoing", broadcast.outgoing)
        // Incoming broadcasts record the sender's jid; outgoing ones record the caller-supplied
        // localJid instead.
        jsonObject.put("jid", if (!broadcast.outgoing) broadcast.from else localJid)
        jsonObject.put("sender_name", broadcast.sender_name)
        // sentAt falls back to createdAt, so sent_time is always written.
        jsonObject.put("sent_time",
            formatDate(broadcast.sentAt ?: broadcast.createdAt))
        // The stored state wins if it is non-empty; otherwise the status is "DELIVERED" when a
        // read or sent time exists, else an empty string. For example, state null with sentAt set
        // gives "DELIVERED".
        jsonObject.put("status",
            if (!broadcast.state.isNullOrEmpty()) broadcast.state
            else if (broadcast.readAt != null || broadcast.sentAt != null) "delivered".uppercase(Locale.getDefault()) else ""
        )
        if (broadcast.readAt != null) {
            jsonObject.put("read_time", formatDate(broadcast.readAt!!))
        }
        if (broadcast.hasAttachment()) {
            // If the attachment row cannot be found, the broadcast is still returned, just without
            // an attachment key.
            attachmentDao.loadAttachment(broadcast.attachment_id.toLong())?.let {
                jsonObject.put("attachment", attachmentToJson(it))
            } ?: run {
                Timber.w(
                    String.format("Attachment %d from broadcast message %s is missing.",
                        broadcast.attachment_id,
                        broadcast.packetId))
            }
        }
        return jsonObject
    }

    @Throws(JSONException::class)
    fun messageToJson(message: Message2): JSONObject? {
        // Example: sent_time null with body "" returns null, while sent_time null with body "hi"
        // is still serialized.
        if (message.sent_time == null && message.body.isNullOrEmpty()) {
            // Skip messages that were never sent and have no text.
            return null
        }
        with(JSONObject()) {
            put("packet_id", message.packet_id)
            put("corr_id", message.correlation_id)
            if (message.thread_id != null) {
                put("thread_id", message.thread_id)
            }
            put("body", message.body)

            var jid: String? = message.related_jid
            if (jid.isNullOrEmpty()) {
                Timber.d(
                    "[BACKUP] JID missing for ${message.packet_id}; try to get from contact.")
                // Try to find the contact for this message.
                message.related_jid?.takeIf { it.isNotEmpty() }?.let { contactDao.findContactByJid(it) }?.let {
                    jid = it.jid
                    Timber.d(
                        "[BACKUP] JID ($jid) for ${message.packet_id} obtained from contact.")
                }
            }

            put("jid", jid)
            if (message.handle != null) {
                put("handle", message.handle)
            }
            if (message.group_jid != null) {
                put("group_jid", message.group_jid)
                // Example: two group messages share correlation id c1; the first call writes true
                // and the second writes false. Messages without group_jid never touch the list.
                if (!groupMasterIds.contains(message.correlation_id)) {
                    groupMasterIds.add(message.correlation_id)
                    put("is_group_master", true)
                } else {
                    put("is_group_master", false)
                }
            }

            // Only store non-null times.
            val times = JSONObject().apply {
                if (message.created_time != null) {
                    put("created_time", formatDate(message.created_time!!))
                }
                if (message.sent_time != null) {
                    put("sent_time", formatDate(message.sent_time!!))
                }
                if (message.delivered_time != null) {
                    put("delivered_time", formatDate(message.delivered_time!!))
                }
                if (message.read_time != null) {
                    put("read_time", formatDate(message.read_time!!))
                }
            }
            // The times object is attached only when at least one timestamp is set, so a message
            // with none has no times key.
            if (times.length() > 0) {
                put("times", times)
            }

            put("is_forwarded", message.forwarded)
            // outgoing must be non-null here; otherwise !! throws a NullPointerException, which is
            // not a JSONException and reaches the caller.
            put("outgoing", message.outgoing!!)

            // This branch only logs; the value is written below.
            if (message.group_event != null) {
                if (message.packet_id != null) Timber.i(
                    "[BACKUP] Message (" + message.packet_id + ") has group_event value " + message.group_event)
            } else {
                if (message.packet_id != null) Timber.i(
                    "[BACKUP] Message (" + message.packet_id + ") has null value for group_event")
            }
            // icn holds the group_event value when present and boolean false otherwise, so readers
            // must accept either type. icn_type is written only together with a group_event.
            if (message.group_event != null) {
                Timber.i("[BACKUP] Writing ICN to jsonObject with key: icn and value " + message.group_event)
                put("icn", message.group_event!!)
                put("icn_type", message.icn_type)
            } else {
                Timber.i(
                    "[BACKUP] Writing ICN to jsonObject with key: icn and value false")
                put("icn", false)
            }
            // channel_info bundles sender jid, sender name and channel name, and is written only
            // when channel_name is non-empty.
            if (!TextUtils.isEmpty(message.channel_name)) {
                val channelInfo = JSONObject().apply {
                    put("jid", message.sender)
                    put("sender_name", message.sender_name)
                    put("channel_name", message.channel_name)
                }
                put("channel_info", channelInfo)
            }

            // A zero or negative id counts as no attachment; a missing row is logged and the
            // message is returned without it.
            if (message.attachment_id != null && message.attachment_id!!.toLong() > 0) {
                // Get metadata about attachment.
                attachmentDao.loadAttachment(message.attachment_id!!.toLong())?.let {
                    put("attachment", attachmentToJson(it))
                } ?: run {
                    Timber.w(
                        String.format("Attachment %d from message %s is missing.",
                            message.attachment_id,
                            message.packet_id))
                }
            }
            return this
        }
    }
}
