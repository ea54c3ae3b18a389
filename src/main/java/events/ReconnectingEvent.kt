package events

/** The conference call is reconnecting; the participant list is emptied. */
class ReconnectingEvent
