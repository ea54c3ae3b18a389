package events

/** The presence of the bare [jid] changed. */
class PresenceChangedEvent(val jid: String)
