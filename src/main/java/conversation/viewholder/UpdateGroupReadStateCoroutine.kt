/*
 * Fills four caller-owned LongRefs with receipt counts for a message's correlation id, then
 * launches an update of the holder's delivery status on the main thread. The repository counts and
 * the DAO count run on the caller's context; only the UI update goes to Main. The refs let the
 * caller read the numbers afterwards.
 */
package conversation.viewholder

import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.updateGroupReadState(
    holder: MessageViewHolder2,
    message: Message2,
    read: Ref.LongRef,
    delivered: Ref.LongRef,
    total: Ref.LongRef,
    pendingTotal: Ref.LongRef
) {

    val MBRepo = holder.messageRepository

    // read takes getSentCount and total takes getReadCount; updateDeliveryStatus receives them in
    // the order total, delivered, read, pending.
    read.element =
        MBRepo.getSentCount(
            message.correlation_id,
            holder.getReceiptIds()
        )


    delivered.element =
        MBRepo.getDeliveredCount(
            message.correlation_id,
            holder.getReceiptIds()
        )



    total.element =
        MBRepo.getReadCount(
            message.correlation_id,
            holder.getReceiptIds()
        )



    // Messages of this correlation whose related jid and handle are both among the receipt ids
    val correlationId = message.correlation_id
    val receiptIds = holder.getReceiptIds()
    val queryBuilder = MBRepo.messageDao.queryBuilder()
    queryBuilder.where(MessageDao.Properties.Related_jid.`in`(receiptIds))
    queryBuilder.where(MessageDao.Properties.Handle.`in`(receiptIds))
    queryBuilder.where(MessageDao.Properties.Correlation_id.eq(correlationId))
    val messageCount = queryBuilder.count()

    pendingTotal.element = messageCount

    // The refs are all assigned above before launch, so the coroutine passes the values just
    // computed unless the caller changes them first.
    launch(Dispatchers.Main) {
        MessageViewHolder2.updateDeliveryStatus(
            holder,
            total.element,
            delivered.element,
            read.element,
            pendingTotal.element
        )
    }
}
