package app.adapters

import app.messages.MessageRepository
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao

/**
 * The copies of one outgoing message, as the receipt, burn and send paths look them up: each copy
 * went to one jid and all share the message's correlation id.
 */
class ChatMessageAdapter(private val messageRepository: MessageRepository) {

    /** Every stored copy of the message with this correlation id. */
    fun getRelatedMessages(correlationId: String): List<Message2> =
        messageRepository.getByCorrelationId(correlationId)

    /** The copies of the message with this correlation id that have not been sent yet. */
    fun getUnsyncedMessages(correlationId: String): List<Message2> =
        messageRepository.messageDao.queryBuilder()
            .where(
                MessageDao.Properties.Correlation_id.eq(correlationId),
                MessageDao.Properties.Sent_time.isNull
            )
            .list()
}
