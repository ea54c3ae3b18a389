package events

/** Selected messages may have changed; the forward screen checks they still exist. */
class ForwardEvent
