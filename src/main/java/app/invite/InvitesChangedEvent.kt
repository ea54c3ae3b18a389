package app.invite

/** The server policy now [canInvite] or not. */
class InvitesChangedEvent(@JvmField val canInvite: Boolean)
