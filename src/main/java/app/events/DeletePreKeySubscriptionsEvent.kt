package app.events

/** Asks ConnectionManager to drop every subscription to contacts' pre-key nodes. */
class DeletePreKeySubscriptionsEvent
