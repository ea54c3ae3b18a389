package callevents

/** The call is now [isOnHold] or not. Posted sticky. */
class HoldStateChangedEvent(val isOnHold: Boolean)
