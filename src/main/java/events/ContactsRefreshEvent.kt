package events

/** Contacts were refreshed; the main screen updates its button. */
class ContactsRefreshEvent
