/*
 * Logs the upload error, then passes the message and attachment to the handler's finishSending, as
 * the success path does when uploading fails.
 */
package app.velvator

import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import timber.log.Timber

class AttachmentUploadFailure(
    private val handler: OutgoingVelvatorHandler,
    private val message: Message2,
    private val attachment: Attachment
) : (String) -> Unit {
    override fun invoke(error: String) {
        Timber.e("Failed to upload attachment: $error")

        handler.finishSending(message, attachment)
    }
}
