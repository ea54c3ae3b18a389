package events

/** The user accepted the incoming conference call. */
class ConferenceAcceptEvent
