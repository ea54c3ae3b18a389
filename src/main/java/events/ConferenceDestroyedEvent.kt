package events

/** The active conference room was destroyed. */
class ConferenceDestroyedEvent
