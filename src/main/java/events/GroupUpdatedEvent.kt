package events

/** A group was updated; unread counts refresh. */
class GroupUpdatedEvent
