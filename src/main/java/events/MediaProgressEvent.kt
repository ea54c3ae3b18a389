package events

/** Download progress, in percent, of the attachment of the message with [correlationId]. */
class MediaProgressEvent(val correlationId: String?, val progress: Long)
