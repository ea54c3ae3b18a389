package events

/** The list of available conference [rooms] was (re)loaded. Posted sticky. */
class RoomsUpdatedEvent(val rooms: List<ConferenceInvite>)
