package events

/** The roster was updated; an open group conversation refreshes its members. */
class ContactsRosterUpdatedEvent
