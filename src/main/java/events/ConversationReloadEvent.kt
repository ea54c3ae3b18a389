package events

/** Asks the open conversation to reload its messages. */
class ConversationReloadEvent
