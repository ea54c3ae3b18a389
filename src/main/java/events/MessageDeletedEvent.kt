package events

/** A burned message, identified by its packet or correlation [id], was deleted. */
class MessageDeletedEvent(val id: String)
