package events

/** The attachment with [id] was burned; screens viewing it close. */
class AttachmentBurnEvent(val id: Long)
