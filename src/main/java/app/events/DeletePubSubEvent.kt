package app.events

/** Asks ConnectionManager to delete this device's pre-key pub-sub node. */
class DeletePubSubEvent
