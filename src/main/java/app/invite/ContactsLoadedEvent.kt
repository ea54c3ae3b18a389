package app.invite

/** The contact list finished loading. */
class ContactsLoadedEvent
