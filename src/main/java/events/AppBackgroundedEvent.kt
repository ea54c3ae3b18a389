package events

/** Posted when the app goes to the background. */
class AppBackgroundedEvent
