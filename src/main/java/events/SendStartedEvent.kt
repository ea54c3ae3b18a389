package events

/** The upload of the message with [packetId] started. */
class SendStartedEvent(val packetId: String?)
