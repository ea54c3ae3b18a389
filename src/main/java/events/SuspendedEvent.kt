package events

/** The server reports this client as suspended. */
class SuspendedEvent
