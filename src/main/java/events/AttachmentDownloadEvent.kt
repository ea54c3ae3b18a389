package events

/**
 * The attachment of the message with [correlationId] finished downloading to [localPath] ([success]
 * tells how); [jid] is the message's group, if any.
 */
class AttachmentDownloadEvent(
    val correlationId: String,
    val localPath: String?,
    val jid: String?,
    val success: Boolean,
)
