package events

/** Posted after a group was created on the server. */
class GroupCreatedEvent
