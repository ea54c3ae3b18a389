package events

/** Background data is restricted, so the connection cannot be kept. */
class ConnectionRestrictedEvent
