package app.events

/** Posted after a group chat was deleted from the message store. */
class ChatDeletedEvent
