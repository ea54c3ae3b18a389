package events

/** Asks the main screen to show its messages tab. */
class SelectMessagesTabEvent
