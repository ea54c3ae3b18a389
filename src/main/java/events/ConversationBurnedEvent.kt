package events

/** Posted after a conversation was burned from its burn dialog. */
class ConversationBurnedEvent
