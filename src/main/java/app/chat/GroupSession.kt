package app.chat

import app.calls.ContactRepository
import app.messages.MessageRepository

/**
 * The outgoing side that the velvator message handler is built with, over the contacts and the
 * stored messages. The handler takes it as a constructor argument only.
 */
class GroupSession(
    val contactRepository: ContactRepository,
    val messageRepository: MessageRepository
)
