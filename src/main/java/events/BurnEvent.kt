package events

/** A conversation was burned. */
class BurnEvent
