package callevents

/** The other party answered the call. */
class UserAnsweredCallEvent
