package callevents

/** The conference has started (the first participant joined). */
class ConferenceStartedEvent
