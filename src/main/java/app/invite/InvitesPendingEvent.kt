package app.invite

/** An invitation to [jid] is pending. */
class InvitesPendingEvent(val jid: String)
