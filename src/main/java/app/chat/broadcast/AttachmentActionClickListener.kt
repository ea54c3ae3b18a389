/*
 * Handles the choice made in a two-option dialog for a broadcast message: option 0 forwards it
 * through the view holder, option 1 copies its titlesAsBody text to the clipboard, and any other
 * index does nothing. Both paths first check, through the holder's attachmentRepository, that an
 * attached file has a local_path, and show a toast instead of acting when it does not.
 */
package app.chat.broadcast

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import app.chat.broadcast.BroadcastMessageAdapter2.BroadcastMessageViewHolder
import app.chat2.ChatHelpers.copyToClipboard
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Group2
import ui.showToastRes
import fenvotor.com.saltim.R

internal class AttachmentActionClickListener(
        private val itemView: View,
        private val message: BroadcastMessage,
        private val contact: Group2,
        private val holder: BroadcastMessageViewHolder
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, selectedOption: Int) {
        val attachment: Attachment?
        val filePath: String?
        val attachmentRepository = holder.attachmentRepository
        val context = itemView.context

        if (selectedOption == 0) {
            // Forward
            if (message.attachment_id != null) {
                // A null attachment and a null local_path both mean the file is not on the device,
                // so forwarding is refused.
                attachment = attachmentRepository.loadAttachment(message.attachment_id!!)
                filePath = attachment?.local_path
                if (filePath == null) {
                    context.showToastRes(R.string.please_download_attachment)
                } else {
                    holder.forwardMessage(message, contact)
                }
            } else {
                holder.forwardMessage(message, contact)
            }
        } else if (selectedOption == 1) {
            // Copy to clipboard
            if (message.hasAttachment()) {
                // The !! relies on hasAttachment() being true only when attachment_id is set.
                val attachmentId = message.attachment_id!!
                attachment = attachmentRepository.loadAttachment(attachmentId)
                filePath = attachment?.local_path
                if (filePath == null) {
                    Toast.makeText(context, "Please download the attachment first", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            copyToClipboard(context, message.titlesAsBody)
        }
    }
}
