/*
 * Turns backup JSON records into stored messages and broadcasts, in two steps per record.
 * parseMessage and parseBroadcast check each record's keys, build the entity and park any
 * attachment in a pending map keyed by packet id. saveMessage and saveBroadcast then store that
 * attachment, write the entity and advance processed, which postProgress turns into Velocity
 * events. A save must follow the parse of the same record, because the pending maps are the only
 * link between the two calls.
 */
package app.backup

import app.chat.JidHolder
import android.annotation.SuppressLint
import android.util.Base64
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import app.common.Velocity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.messages.MessageRepository
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import app.device.PreferenceService
import app.calls.AttachmentRepository
import app.calls.BroadcastRepository
import app.calls.ContactRepository
import timber.log.Timber

class RestoreImporter(
    val preferenceService: PreferenceService,
    val contacts: ContactRepository,
    val messages: MessageRepository,
    val attachments: AttachmentRepository,
    val database: BroadcastRepository
) {

    /**
     * These names are checked only against the keys of the object handed to hasInvalidKey. Names
     * that occur only inside times, attachment or channel_info are simply extra entries in the
     * list.
     */
    val allowedKeys = listOf<String>(
        "packet_id",
        "corr_id",
        "thread_id",
        "body",
        "jid",
        "handle",
        "group_jid",
        "times",
        "created_time",
        "sent_time",
        "delivered_time",
        "read_time",
        "is_forwarded",
        "outgoing",
        "icn",
        "icn_type",
        "channel_info",
        "channel_name",
        "attachment",
        "is_group_master",
        "headline_text",
        "description_text",
        "severity",
        "channel_id",
        "sender_name",
        "status",
        "url",
        "key",
        "mime",
        "display_name",
        "size",
        "thumbnail"
    )

    /**
     * Every timestamp in a backup must match this single pattern. Dates are read in the device's
     * default time zone.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Only contacts that were found are cached, so a JID with no local contact is looked up again
     * for each of its messages.
     */
    val contactCache = HashMap<String, Contact>()

    /**
     * Each entry lives from the parse of a packet id until its save. A second record with the same
     * packet id replaces the earlier entry.
     */
    val pendingMessageAttachments = HashMap<String, Attachment>()
    val pendingBroadcastAttachments = HashMap<String, Attachment>()

    var total = 0.0
    var processed = 0.0

    // trigger progress event every x items when the total is large
    fun postProgress() {
        // Example: with total 1000, processed 50 posts and 51 does not; with total 80, every save
        // posts.
        if (total <= 100 || processed % 25 == 0.0) {
            EventBus.getDefault().post(Velocity(total, processed))
        }
    }

    /**
     * Returns true at the first key not in allowedKeys, so one unknown key rejects the whole
     * record.
     */
    fun hasInvalidKey(json: JSONObject): Boolean {
        val keys = json.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            if (key !in allowedKeys) {
                return true
            }
        }

        return false
    }

    /**
     * Malformed text throws ParseException out of the calling parse method; it never yields null.
     */
    fun parseDate(str: String): Date = dateFormat.parse(str) as Date

    companion object {
        @JvmStatic
        fun parseAttachment(jsonObject: JSONObject): Attachment {
            val attachment = Attachment()

            if (jsonObject.has("url"))
                attachment.url = jsonObject.getString("url")

            if (jsonObject.has("key")) {
                attachment.key = jsonObject.getString("key")
            }

            if (jsonObject.has("mime")) {
                attachment.mime = jsonObject.getString("mime")
            }

            attachment.display_name = jsonObject.getString("display_name")

            attachment.size = jsonObject.getInt("size")

            if (jsonObject.has("thumbnail")) {
                val thumbnailStr = jsonObject.getString("thumbnail")

                attachment.thumbnail_data = Base64.decode(thumbnailStr, Base64.DEFAULT)

                if (attachment.thumbnail_data.isNotEmpty()) {
                    Timber.i("[RESTORE] thumbnail data size = %s", attachment.thumbnail_data.size)
                }
            }

            return attachment
        }
    }

    /**
     * Returns null only for an unknown key. A missing required key throws JSONException instead.
     * The required keys are packet_id, corr_id, headline_text, description_text, severity,
     * outgoing, status and sent_time, plus jid and sender_name for incoming broadcasts.
     */
    fun parseBroadcast(json: JSONObject): BroadcastMessage? {
        if (hasInvalidKey(json)) {
            Timber.e("[RESTORE] Skipping as broadcast contains invalid key: $json")
            return null
        }

        val broadcast = BroadcastMessage()
        broadcast.packetId = json.getString("packet_id")
        broadcast.correlationId = json.getString("corr_id")
        broadcast.headline = json.getString("headline_text")
        broadcast.description = json.getString("description_text")

        // Both sides are lowercased, so WARNING, Warning and warning all give 1. Any case of ALERT
        // gives 2, and every other value gives 0.
        broadcast.severity = when {
            json.getString("severity").lowercase(Locale.getDefault()) == "WARNING".lowercase(Locale.getDefault()) -> 1
            json.getString("severity").lowercase(Locale.getDefault()) == "ALERT".lowercase(Locale.getDefault()) -> 2
            else -> 0
        }

        if (json.has("channel_id")) {
            broadcast.groupJid = json.getString("channel_id")
        }

        broadcast.outgoing = json.getBoolean("outgoing")
        // Outgoing broadcasts take the local user's JID and display name, so their jid and
        // sender_name fields are never read.
        broadcast.sender = if (broadcast.outgoing) SaltIMApplication.AppHelper.myJid else json.getString("jid")
        broadcast.from = broadcast.sender
        broadcast.sender_name = if (broadcast.outgoing) JidHolder.getDisplayName() else json.getString("sender_name")
        broadcast.state = json.getString("status")
        broadcast.sentAt = parseDate(json.getString("sent_time"))
        broadcast.createdAt = broadcast.sentAt

        if (json.has("read_time")) {
            broadcast.readAt = parseDate(json.getString("read_time"))
        }

        // If the description contains maps?q=, the attachment is dropped. Otherwise it waits in
        // pendingBroadcastAttachments until saveBroadcast.
        if (json.has("attachment") && !(broadcast.description.contains("maps?q="))) {
            pendingBroadcastAttachments[broadcast.packetId] = parseAttachment(json.getJSONObject("attachment"))
        }

        return broadcast
    }

    @SuppressLint("TimberArgCount")
    fun parseMessage(json: JSONObject): Message2? {
        val timesObject = json.optJSONObject("times")

        // unsent messages are only kept when they have a body
        if (timesObject == null || !timesObject.has("sent_time")) {
            if (!json.has("body") || json.getString("body").isNullOrEmpty()) {
                Timber.d("Skipping message as it is either not sent or has no body.")
                return null
            }
        }

        if (hasInvalidKey(json)) {
            Timber.e("[RESTORE] Skipping as message contains invalid key")
            return null
        }

        val message = Message2()
        message.packet_id = json.getString("packet_id")

        //Debug
        val msg = StringBuilder("[RESTORE] Message (${message.packet_id}) JsonObject contains keys:")
        val keys = json.keys()
        while (keys.hasNext()) {
            msg.append(keys.next()).append(",")
        }
        Timber.i(msg.toString())

        message.correlation_id = json.getString("corr_id")

        if (json.has("thread_id"))
            message.thread_id = json.getString("thread_id")

        // body is read without a has check, so a sent message without a body key throws
        // JSONException here.
        message.body = json.getString("body")

        if (!message.body.isNullOrEmpty()) {
            Timber.i("[RESTORE] message body length = %s", message.body.length)
        }

        message.outgoing = json.getBoolean("outgoing")

        if (json.has("jid")) {
            message.related_jid = json.getString("jid")
        } else {
            Timber.i(String.format("[RESTORE] No JID present for message %s.", message.packet_id))
            message.related_jid = "N/A"
        }

        if (json.has("handle")) {
            message.handle = json.getString("handle")
        }

        //Get contact id
        val relatedJid = message.related_jid
        val contact: Contact? =
            if (contactCache.containsKey(relatedJid)) {
                contactCache[relatedJid]
            } else {
                val result = contacts.findContactByJid(relatedJid)
                if (result != null) contactCache[relatedJid] = result
                result
            }

        if (contact != null) {
            message.setContact(contact as Contact)
            // A found contact must have a non-null id, or this throws NullPointerException.
            message.contact_id = contact.id!!.toLong()
        } else
            Timber.i("[RESTORE] Contact ${message.related_jid} (message ${message.packet_id}) does not exist locally.")

        if (json.has("group_jid")) {
            message.group_jid = json.getString("group_jid")
        }

        message.forwarded = json.optBoolean("is_forwarded", false)
        message.group_event = json.optBoolean("icn", false)
        message.icn_type = json.optString("icn_type")

        // When times is present, created_time is required and fills both created_time and
        // composed_time. The sent, delivered and read times are optional.
        if (json.has("times")) {
            val times = json.getJSONObject("times")
            message.created_time = parseDate(times.getString("created_time"))
            message.composed_time = parseDate(times.getString("created_time"))

            if (times.has("sent_time"))
                message.sent_time = parseDate(times.getString("sent_time"))

            if (times.has("delivered_time"))
                message.delivered_time = parseDate(times.getString("delivered_time"))

            if (times.has("read_time"))
                message.read_time = parseDate(times.getString("read_time"))
        }

        message.burn_delay = 0

        if (json.has("channel_info")) {
            val info = json.getJSONObject("channel_info")
            message.sender = info.getString("jid")
            message.sender_name = info.getString("sender_name")
            message.channel_name = info.getString("channel_name")
        }

        if (json.has("attachment") && !(message.body.contains("maps?q="))) {
            val jsonAttachment = json.getJSONObject("attachment")

            // Only attachments with a url, a key and a size above zero are kept. parseAttachment
            // also needs display_name, so a record missing it throws instead of being skipped.
            if (jsonAttachment.has("url") && jsonAttachment.has("key") && jsonAttachment.has("size") && jsonAttachment.getInt("size") > 0) {
                pendingMessageAttachments[message.packet_id] = parseAttachment(jsonAttachment)
            } else {
                Timber.d("Skipping attachment as we don't have required data.")
            }
        }

        return message
    }

    fun saveBroadcast(broadcast: BroadcastMessage?) {
        // The argument must be non-null, so nulls returned by parseBroadcast have to be dropped
        // before calling this.
        if (pendingBroadcastAttachments.containsKey(broadcast!!.packetId)) {
            val attachment = pendingBroadcastAttachments[broadcast.packetId]
            // The id returned by insertAttachment links the broadcast to its attachment row before
            // the broadcast is written.
            broadcast.attachment_id = attachments.insertAttachment(attachment!!)
            pendingBroadcastAttachments.remove(broadcast.packetId)
        }
        database.broadcastDao.insertOrReplace(broadcast)
        processed++
        postProgress()
    }

    fun saveMessage(message: Message2?) {
        // The argument must be non-null. The attachment is inserted and then set on the message
        // object itself rather than linked by id. It is then removed from the pending map.
        if (pendingMessageAttachments.containsKey(message!!.packet_id)) {
            val attachment = pendingMessageAttachments[message.packet_id]
            attachments.insertAttachment(attachment!!)
            message.attachment = pendingMessageAttachments[message.packet_id]
            pendingMessageAttachments.remove(message.packet_id)
        }
        Timber.i("[PACKET_TRACE] [Restore Applier] Saving Message with: %s", message.packet_id)
        messages.saveMessage(message)
        processed++
        postProgress()
    }
}
