package callevents

/** The peer connection of a video call is in progress. */
class CallStateEvent
