/*
 * Carries out the option chosen in a broadcast message's options dialog, indexes 0 to 4: 0 asks to
 * confirm a burn, 1 re-posts, 2 opens info, 3 forwards and 4 copies the text. Re-post, forward and
 * copy first load the attachment through the holder's attachmentRepository and stop with a toast
 * when no local file exists; any other index does nothing.
 */
package app.chat.broadcast

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.chat.broadcast.BroadcastMessageAdapter2.BroadcastMessageViewHolder
import app.chat2.ChatHelpers.copyToClipboard
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import fenvotor.com.saltim.R

internal class MessageOptionsClickListener(
        private val itemView: View,
        private val message: BroadcastMessage,
        private val contact: Group2,
        private val holder: BroadcastMessageViewHolder
) :
        DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        val context = itemView.context
        val attachmentRepository = holder.attachmentRepository
        val attachment: Attachment?
        val filePath: String?

        if (i == 0) {
            // Burn
            val alertDialog = AlertDialog.Builder(context, R.style.CustomAppCompatAlertDialog)
                    .setTitle(context.getString(R.string.bc_burn_post_title))
                    .setMessage(context.getString(R.string.bc_burn_post_message))
                    .setPositiveButton(context.getString(R.string.bc_burn), CancelBurnClickListener(itemView, message))
                    .setNegativeButton(context.getString(R.string.cancel), DismissClickListener())
                    .create()

            // The listener must be set before show() so it runs once the buttons exist and can
            // color the positive one.
            alertDialog.setOnShowListener(DialogPositiveColorListener(alertDialog, itemView))
            alertDialog.show()
        } else if (i == 1) {
            // Re-Post
            if (message.hasAttachment()) {
                // Requires hasAttachment() to imply a non-null attachment_id, since !! throws
                // otherwise.
                val attachmentId = message.attachment_id!!
                attachment = attachmentRepository.loadAttachment(attachmentId)
                filePath = attachment?.local_path
                if (filePath == null) {
                    Toast.makeText(context, "Please download the attachment first", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // NEW_TASK lets startActivity work when the view's context is not an Activity.
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val intent = Intent(context, NewBroadcastPostActivity::class.java).apply {
                // The new post screen receives this single message id and its group jid.
                putExtra("EXTRA_MSG_IDS", message.id)
                putExtra("EXTRA_JID", message.groupJid)
                addFlags(flags)
            }
            context.startActivity(intent)
        } else if (i == 2) {
            // Info
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(
                    Intent(context, BroadcastInfoActivity::class.java).apply {
                        // The info screen is given only the message id.
                        putExtra("EXTRA_BC_ID", message.id)
                        addFlags(flags)
                    }
            )
        } else if (i == 3) {
            // Forward
            if (message.attachment_id != null) {
                // Forwarding is blocked only when an attachment id exists but no downloaded file
                // is found; messages without an attachment id go straight to the contact selector.
                attachment = attachmentRepository.loadAttachment(message.attachment_id!!)
                filePath = attachment?.local_path
                if (filePath == null) {
                    Toast.makeText(context, context.getString(R.string.please_download_attachment), Toast.LENGTH_SHORT).show()
                } else {
                    // The selector receives a one-element id array and the current contact's jid.
                    ForwardContactSelectorActivity.Launcher.launch(itemView.context, longArrayOf(message.id), contact.jid)
                }
            } else {
                ForwardContactSelectorActivity.Launcher.launch(itemView.context, longArrayOf(message.id), contact.jid)
            }
        } else if (i == 4) {
            // Copy to Clipboard
            if (message.hasAttachment()) {
                val attachmentId = message.attachment_id!!
                attachment = attachmentRepository.loadAttachment(attachmentId)
                filePath = attachment?.local_path
                if (filePath == null) {
                    Toast.makeText(context, "Please download the attachment first", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // Only the titlesAsBody text is copied, never the attached file; the attachment check
            // keeps copy unavailable until the file is downloaded.
            copyToClipboard(context, message.titlesAsBody)
        }
    }
}
