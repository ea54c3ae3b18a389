package app.events

/** A contact's details changed; conversation lists reload. */
class ContactUpdateEvent
