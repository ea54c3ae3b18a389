package events

/** The message with [packetId] was sent. */
class SendCompleteEvent(val packetId: String?)
