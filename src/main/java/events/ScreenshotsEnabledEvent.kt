package events

/** The server policy now allows screenshots. */
class ScreenshotsEnabledEvent
