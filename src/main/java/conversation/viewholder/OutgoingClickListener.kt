/*
 * Performs the same open-or-download handling on tap, but only when the owner's message is
 * outgoing, so taps on incoming messages do nothing.
 */
package conversation.viewholder

import android.view.View
import android.widget.Toast
import app.attachments.DownloadAttachmentTask
import app.chat2.AudioHelper
import app.device.PreferenceService
import app.messages.MessageRepository
import fenvotor.com.saltim.R

class OutgoingClickListener(val owner: FileMessageViewHolder, val view: View, val preferenceService: PreferenceService, val messageRepository: MessageRepository) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The !! throws if outgoing is null; a false value skips all handling.
        if (owner.message.outgoing!!) {
            if (owner.hasLocalFile()) {
                if (!AudioHelper.recording) {
                    owner.openAttachment()
                } else {
                    Toast.makeText(view.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
                }
            } else {
                // userControls is switched to child 1 before the download task is executed.
                owner.userControls.displayedChild = 1
                DownloadAttachmentTask(owner.message, owner.fileService, preferenceService, messageRepository).execute()
            }
        }
    }
}
