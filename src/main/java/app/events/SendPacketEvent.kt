package app.events

/** A pre-key for [jid] arrived; the stored message with [packetId] can now be sent. */
class SendPacketEvent(val jid: String?, val packetId: String?)
