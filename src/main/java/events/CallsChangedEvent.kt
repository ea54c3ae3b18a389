package events

/** The call log changed; the calls badge refreshes. */
class CallsChangedEvent
