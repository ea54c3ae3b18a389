package events

/** The user rejected an incoming conference invitation. */
class UserRejectedEvent
