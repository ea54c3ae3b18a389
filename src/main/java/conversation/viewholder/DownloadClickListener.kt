/*
 * Tapping shows child 1 of the owner's userControls, starts a DownloadAttachmentTask for the bound
 * message and disables the owner's upload/download button.
 */
package conversation.viewholder

import android.view.View
import app.attachments.DownloadAttachmentTask
import com.fenvotor.saltim.db.Message2

class DownloadClickListener(private val owner: ImageMessageViewHolder, val message: Message2) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.userControls.displayedChild = 1
        DownloadAttachmentTask(message, owner.fileService, owner.preferenceService, owner.messageRepository) .execute()
        owner.uploadDownloadButton.isEnabled = false
    }
}
