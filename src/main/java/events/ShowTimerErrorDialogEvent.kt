package events

/** The device clock is off; the main screen shows the clock error dialog. */
class ShowTimerErrorDialogEvent
