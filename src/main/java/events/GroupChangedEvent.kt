package events

/** A group changed (removed, or admin rights changed). */
class GroupChangedEvent
