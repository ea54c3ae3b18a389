package events

/** The last-active [timestamp] of a contact (0 means online). */
class LastActiveEvent(val timestamp: Long)
