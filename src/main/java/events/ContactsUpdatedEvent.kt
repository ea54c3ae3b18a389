package events

/** Contacts were updated; unread counts refresh. */
class ContactsUpdatedEvent
