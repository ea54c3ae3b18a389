/*
 * Handles a tap on a file message. If the file exists locally it is opened, unless audio recording
 * is active, in which case a toast is shown. Otherwise userControls switches to child 1 and a
 * download task starts for the message.
 */
package conversation.viewholder

import android.view.View
import android.widget.Toast
import app.attachments.DownloadAttachmentTask
import app.chat2.AudioHelper
import app.device.PreferenceService
import app.messages.MessageRepository
import fenvotor.com.saltim.R

class OpenConversationClickListener(val owner: FileMessageViewHolder, val view: View, val preferenceService: PreferenceService, val messageRepository: MessageRepository) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (owner.hasLocalFile()) {
            if (!AudioHelper.recording) {
                owner.openAttachment()
            } else {
                Toast.makeText(view.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
            }
        } else {
            // userControls is switched before the download task starts.
            owner.userControls.displayedChild = 1
            DownloadAttachmentTask(owner.message, owner.fileService, preferenceService, messageRepository).execute()
        }
    }
}
