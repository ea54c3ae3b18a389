package events

/** The call speaker was switched on or off. */
class SpeakerEvent(val enabled: Boolean)
