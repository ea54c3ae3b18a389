package app.events

/** Tells ConnectionManager to set this client unavailable (app went to the background). */
class GoBackgroundEvent
