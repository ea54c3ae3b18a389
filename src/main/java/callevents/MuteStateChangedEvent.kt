package callevents

/** The microphone mute state changed to [isEnabled]. Posted sticky. */
class MuteStateChangedEvent(val isEnabled: Boolean)
