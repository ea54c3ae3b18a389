package events

/** Sending the message with [packetId] failed. */
class SendFailedEvent(val packetId: String?)
