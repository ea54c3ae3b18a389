package events

/** A contact's conversation was burned. */
class ContactBurnEvent
