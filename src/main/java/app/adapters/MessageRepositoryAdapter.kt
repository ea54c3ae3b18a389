package app.adapters

import app.messages.MessageRepository

/** Hands the message store to the receipt handler, which queries its DAO directly. */
class MessageRepositoryAdapter(val messageStore: MessageRepository)
