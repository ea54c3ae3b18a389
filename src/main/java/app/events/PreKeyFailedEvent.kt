package app.events

/**
 * No Olm pre-key could be fetched for [userToSendTo]; ConnectionManager subscribes to that user's
 * pre-key node.
 */
class PreKeyFailedEvent(val userToSendTo: String)
