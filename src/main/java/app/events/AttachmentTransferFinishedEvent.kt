package app.events

/** A broadcast attachment ([attachmentId]) finished transferring; [success] tells how. */
class AttachmentTransferFinishedEvent(val attachmentId: Long, val success: Boolean)
