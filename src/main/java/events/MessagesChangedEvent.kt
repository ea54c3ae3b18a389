package events

/** Messages of the open conversation changed; the list refreshes. */
class MessagesChangedEvent
