package app.events

/** A contact was added or removed; conversation lists reload. */
class ContactEvent
