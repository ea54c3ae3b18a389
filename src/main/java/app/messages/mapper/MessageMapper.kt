package app.messages.mapper

import com.fenvotor.saltim.db.Message2

/** Wraps one stored message for the repository calls that take a list of messages. */
object MessageMapper {
    fun map(message: Message2): List<Message2> = listOf(message)
}
