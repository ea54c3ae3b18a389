package app.events

/** A broadcast attachment ([attachmentId]) started uploading or downloading. */
class AttachmentTransferStartedEvent(val attachmentId: Long, val success: Boolean)
