package events

/** A conversation, or the message with [packetId], was burned. */
class BurnedEvent(val packetId: String? = null)
