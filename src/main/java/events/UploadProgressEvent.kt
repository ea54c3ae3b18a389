package events

/** Upload progress of the message with [packetId]: [progress] of [maxProgress]. */
class UploadProgressEvent(val packetId: String?, val progress: Float, val maxProgress: Float)
