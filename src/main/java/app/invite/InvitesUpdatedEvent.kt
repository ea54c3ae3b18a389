package app.invite

/** The stored invitations changed. */
class InvitesUpdatedEvent
