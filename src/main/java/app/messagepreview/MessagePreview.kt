/*
 * Builds the one-line text that previews a message. For a message with an attachment, the text
 * describes the attachment's kind: files show their name and size, videos and images show their
 * caption or a generic label, and other kinds show a string chosen from the MIME type. For a
 * message without one, the text is the body, or a location label when the body holds a maps query
 * link.
 */
package app.messagepreview

import android.content.Context
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R

object MessagePreview {

    @JvmStatic
    fun getPreviewText(
            context: Context,
            message: Message2
    ): String {

        // The checks run in order, so a MIME type that passes several of them is described by the
        // first that matches, with files ahead of video.
        message.attachment?.let { attachment ->
            return if (AttachmentUtils.isFile(attachment.mime)) {
                "${attachment.display_name} (${AttachmentUtils.getFileSizeDisplay(attachment)})"
            } else if (AttachmentUtils.isVideo(attachment.mime)) {
                if (!message.body.isNullOrEmpty()) {
                    message.body
                } else {
                    context.getString(R.string.video)
                }
            } else if (AttachmentUtils.isImage(attachment)) {
                if (!message.body.isNullOrEmpty()) {
                    message.body
                } else {
                    context.getString(R.string.image)
                }
            } else if (AttachmentUtils.isAudio(attachment.mime)) {
                context.getString(AttachmentUtils.getReplyDescription(attachment.mime))
            } else {
                context.getString(AttachmentUtils.getReplyDescription(attachment.mime))
            }
        } ?: kotlin.run {
            if (!message.body.isNullOrEmpty()) {
                // Bodies holding a maps link are shown as a location
                if (message.body.contains("maps?q=")) {
                    return context.getString(R.string.location)
                } else {
                    return message.body
                }
            } else {
                return message.body
            }
        }

    }

}
