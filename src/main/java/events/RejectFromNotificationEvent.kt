package events

/** An incoming call was rejected from its notification. */
class RejectFromNotificationEvent
