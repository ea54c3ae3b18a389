package app.events

/** Posted after an incoming stanza changed the call log. */
class CallLogUpdatedEvent
