package events

/** A conference invitation from [name] arrived. */
class ConferenceIncomingEvent(val name: String)
