package callstate

/** The local camera was switched on or off. */
class VideoStateEvent(val enabled: Boolean)
