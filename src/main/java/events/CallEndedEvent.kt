package events

/** Posted when the ongoing-call notification is cancelled. */
class CallEndedEvent
