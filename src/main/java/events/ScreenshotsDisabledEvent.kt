package events

/** The server policy now forbids screenshots. */
class ScreenshotsDisabledEvent
