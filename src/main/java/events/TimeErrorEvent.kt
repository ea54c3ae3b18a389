package events

/** The device time is incorrect; the main screen shows the time error dialog. */
class TimeErrorEvent
