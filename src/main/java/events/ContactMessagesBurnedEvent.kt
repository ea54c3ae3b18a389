package events

/** Posted after every message of a contact was burned. */
class ContactMessagesBurnedEvent
