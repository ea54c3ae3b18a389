package events

/** The server refused a new group name. */
class GroupNameUpdateFailedEvent
