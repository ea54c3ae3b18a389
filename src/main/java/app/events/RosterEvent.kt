package app.events

/** The roster changed; conversation lists reload. */
class RosterEvent
