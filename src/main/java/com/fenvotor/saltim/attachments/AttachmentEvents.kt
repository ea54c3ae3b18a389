/*
 * Groups event classes as nested types: some are bare markers, and others carry an attachment id,
 * a Message2, or an upload request with its slot callback.
 */
package com.fenvotor.saltim.attachments

import com.fenvotor.saltim.db.Message2

class AttachmentEvents {
    class AttachmentDownloadFail
    class AttachmentDataReceived
    class MediaChanged(val attachmentId: Long)
    class MediaPaused(val attachmentId: Long)
    class AttachmentUploading(val message: Message2)
    class AttachmentUploaded(val message: Message2)
    class RequestUploadSlot(val filename: String, val numBytes: Long, val slotGrantedListener: XEP0363.SlotGrantedListener)
    class MediaCleanup
    class AttachmentUploadFail(val attachmentId: Long)
}
