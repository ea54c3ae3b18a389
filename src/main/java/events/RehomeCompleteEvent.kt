package events

/** The re-home (move to a new domain) has completed. */
class RehomeCompleteEvent
