package events

/** CallManager leaves the foreground. */
class StopForegroundEvent
