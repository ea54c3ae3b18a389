package app.events

/**
 * A message was burned: a group message by its [correlationId], a P2P message by its row
 * [messageId].
 */
class MessageBurnedEvent private constructor(val correlationId: String?, val messageId: Long?) {
    constructor(correlationId: String?) : this(correlationId, null)

    constructor(messageId: Long) : this(null, messageId)
}
