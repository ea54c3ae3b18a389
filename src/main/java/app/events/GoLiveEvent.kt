package app.events

/** Tells ConnectionManager to set this client available again. */
class GoLiveEvent
