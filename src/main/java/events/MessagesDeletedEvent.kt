package events

/** Messages were deleted: either those with [packetId], or the one with row id [messageId]. */
class MessagesDeletedEvent(val packetId: String?, val messageId: Long)
