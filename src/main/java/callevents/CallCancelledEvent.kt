package callevents

/** An outgoing call was cancelled because the server could not be reached. */
class CallCancelledEvent
