package app.events

/**
 * This device's one-time keys were pushed; ConnectionManager publishes an event on its own pre-key
 * node.
 */
class PreKeysUploadedEvent
