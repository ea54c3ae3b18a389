/*
 * Click listener for six unrelated targets, selected by action. Code 0 clears the unread
 * indicator, 1 selects a message row, 2 captures a photo, 3 starts a broadcast audio download, and
 * 4 burns a contact and its conversations. Any other code opens the settings tertiary fragment.
 * The target is typed Any and cast in each branch, so a mismatched action throws
 * ClassCastException.
 */
package app.conversation.callbacks

import android.view.View
import app.attachments.DownloadBroadcastAttachmentTask
import app.chat.broadcast.BroadcastMessageAdapter2
import app.contacts.SettingsFragment
import conversation.viewholder.MessageViewHolder2
import app.dialogs2.BurnOptionsDialog
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import fenvotor.com.saltim.R
import ui.ViewHelpers.Companion.hideView
import ui.showToastRes

class SettingsActionClickListener(private val activity: Any,
                                  private val action: Int)
  : View.OnClickListener {

  override fun onClick(v: View) {
    when (action) {
      0 -> {
        val activityConversation = activity as SingleConversationActivity
        // The count is reset before its text is written, so the label reads 0 even while it is
        // hidden.
        activityConversation.unreadCount = 0
        hideView(activityConversation.moveToNewMessage)
        activityConversation.scrollerUnreadCount.text = activityConversation.unreadCount.toString()
        hideView(activityConversation.scrollerBadge)
        hideView(activityConversation.scrollerUnreadCount)
        activityConversation.updateAfterSend()
        hideView(activityConversation.moveToNewMessage)
      }
      1 -> {
        val messageViewHolder = activity as MessageViewHolder2
        val message = messageViewHolder.message
        messageViewHolder.conversationListener.onMessageSelected(message)
      }
      2 -> {
        val activityPhoto = activity as CaptureActivity
        activityPhoto.textureView.capturePicture()
      }
      3 -> {
        val audioViewHolder = activity as BroadcastMessageAdapter2.BroadcastAudioViewHolder
        // The running task is stored in downloadingPlayers, keyed by the attachment id converted
        // to Int. The download button then gives way to the progress view.
        DownloadBroadcastAttachmentTask(audioViewHolder.fileService, audioViewHolder.attachment, audioViewHolder.itemView.context).run {
          execute()
          BroadcastMessageAdapter2.downloadingPlayers.put(audioViewHolder.attachment.id.toInt(), this)
        }
        audioViewHolder.progressView.visibility = View.VISIBLE
        audioViewHolder.downloadButton.visibility = View.GONE
      }
      4 -> {
        val dialog: BurnOptionsDialog = activity as BurnOptionsDialog
        val contact = dialog.contact
        dialog.burnService.let {
          // Burns the contact first and then its conversations, then confirms with a toast and
          // closes the dialog.
          it.burnContact(contact)
          it.burnContactConversations(dialog.contact)
          dialog.context.showToastRes(R.string.select_operation_burn_all_toast)
          dialog.dismiss()
        }
      }
      else -> {
        val fragmentSettings = activity as SettingsFragment
        fragmentSettings.settingsClickListener.openTertiaryFragment()
      }
    }
  }
}
