package app.loaders

import app.device.PreferenceService
import app.messages.MessageRepository
import app.messaging.MpopService
import com.fenvotor.saltim.db.Message2
import app.messagestatus.MessageStatusDisplayItem
import ui.toMessageItem

/**
 * The delivery state of a message for each of its recipients: every stored copy (one per
 * recipient, sharing the correlation id) is filed under "Read", "Delivered", "Sent" or "Queued" by
 * the furthest receipt it has. Copies kept for this account's other devices are left out.
 */
class ReceiptLoader(
    private val messageRepository: MessageRepository,
    private val preferenceService: PreferenceService,
    private val mpopService: MpopService,
) {

    fun load(message: Message2): HashMap<String, List<MessageStatusDisplayItem>> {
        val copies = message.correlation_id?.let { messageRepository.getByCorrelationId(it) } ?: listOf(message)
        val ownJids = mpopService.getMpopJids()
        val statuses = HashMap<String, MutableList<MessageStatusDisplayItem>>()
        for (copy in copies) {
            if (copy.outgoing && ownJids.contains(copy.related_jid)) continue
            val status = when {
                copy.read_time != null -> "Read"
                copy.delivered_time != null -> "Delivered"
                copy.sent_time != null -> "Sent"
                else -> "Queued"
            }
            statuses.getOrPut(status) { ArrayList() }.add(copy.toMessageItem())
        }
        return HashMap(statuses)
    }
}
