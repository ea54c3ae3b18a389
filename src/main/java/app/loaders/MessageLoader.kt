package app.loaders

import app.messages.MessageRepository
import com.fenvotor.saltim.db.Message2

/**
 * Finds a stored message by the id a user has: its packet id, or the correlation id its copies
 * share.
 */
class MessageLoader(private val messageRepository: MessageRepository) {

    fun load(id: String): Message2? =
        messageRepository.getMessageByPacketId(id) ?: messageRepository.getByCorrelationId(id).firstOrNull()
}
