package events

/** Asks ConferenceManager to remove a conference room. */
class RemoveRoomEvent
