package events

/** The conference call is to be ended. */
class TerminateEvent
