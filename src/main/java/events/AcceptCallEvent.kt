package events

/** An incoming call was accepted from its notification. */
class AcceptCallEvent(val name: String, val isVideo: Boolean)
