/*
 * For each group member, checks the member's device copies of a message for read, delivered and
 * sent times. It adds at most one to each shared counter per member. The database work runs
 * synchronously on the caller's thread, and only the final UI update is launched on the Main
 * dispatcher, with the member count as the total.
 */
package conversation.viewholder

import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.updateGroupReadStateForMpop(
    holder: MessageViewHolder2,
    message: Message2,
    readCounter: Ref.LongRef,
    deliveredCounter: Ref.LongRef,
    sentCounter: Ref.LongRef
) {
    // The size of this list is the total passed to updateDeliveryStatus.
    val members = holder.groupMemberRepository.getGroupMembers(message.group_jid)

    for (member in members) {
        val contact = holder.contactRepository.findContactByJid(member.jid)

        // Per-member flags mean a member with several devices counts once. Example: one device
        // read and another only delivered gives one read and one delivered.
        var hasReadReceipt = false
        var hasDeliveredReceipt = false
        var hasSentReceipt = false

        if (contact != null) {
            contact.jids.forEach { jid ->
                // Copies of this message sent to each of the contact's devices
                val correlationId = message.correlation_id
                // Without a correlation id no copies can be found, so the member adds to no
                // counter.
                val relatedMessages = if (correlationId == null) {
                    emptyList()
                } else {
                    holder.messageRepository.messageDao.queryBuilder().apply {
                        where(MessageDao.Properties.Correlation_id.eq(correlationId))
                        where(MessageDao.Properties.Related_jid.eq(jid))
                    }.list()
                }

                if (relatedMessages.isNotEmpty()) {
                    // Only the first matching row per jid is inspected.
                    val sample = relatedMessages.first()

                    if (sample.read_time != null) hasReadReceipt = true
                    if (sample.delivered_time != null) hasDeliveredReceipt = true
                    if (sample.sent_time != null) hasSentReceipt = true
                }
            }
        }

        // The counters are never reset here, so they add onto whatever values the caller passed
        // in.
        if (hasReadReceipt) readCounter.element++
        if (hasDeliveredReceipt) deliveredCounter.element++
        if (hasSentReceipt) sentCounter.element++
    }

    launch(Dispatchers.Main, block = {
        MessageViewHolder2.updateDeliveryStatus(holder, readCounter.element, deliveredCounter.element, sentCounter.element, members.size.toLong())
    })
}
