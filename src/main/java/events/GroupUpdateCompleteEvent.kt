package events

/** A group update finished. */
class GroupUpdateCompleteEvent
