/*
 * Handles a tap on an image message. When the attachment already has a local path, it opens the
 * image viewer, passing the group jid or else the related jid, unless audio is being recorded; in
 * that case it shows a short toast. Without a local path it starts a download of the attachment
 * instead.
 */
package conversation.viewholder

import android.view.View
import android.widget.Toast
import app.chat2.AudioHelper
import app.messages.MessageRepository
import app.attachments.DownloadAttachmentTask
import fenvotor.com.saltim.R
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import app.device.PreferenceService

class ImageOrDownloadClickListener(private val owner: ImageMessageViewHolder, private val view: View, private val preferenceService: PreferenceService, private val messageRepository: MessageRepository) : View.OnClickListener {
    override fun onClick(v: View) {
        if (owner.message.attachment.local_path != null) {
            if (!AudioHelper.recording) {
                ViewImageActivity.ViewImageLauncher.start(view.context, owner.message.body, owner.message.attachment.id, owner.message.group_jid ?: owner.message.related_jid)
            } else {
                Toast.makeText(view.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
            }
        } else {
            DownloadAttachmentTask(owner.message, owner.fileService, preferenceService, messageRepository).execute()
        }
    }
}
