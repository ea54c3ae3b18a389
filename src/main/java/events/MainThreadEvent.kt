package events

/** Posted when a call ends, so screens re-apply their status bar colour on the main thread. */
class MainThreadEvent
