package events

/** The conference speaker was switched on or off. */
class SpeakerStateEvent(val speakerOn: Boolean)
