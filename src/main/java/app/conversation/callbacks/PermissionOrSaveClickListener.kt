/*
 * Click listener with two roles chosen by action. Code 0 is the conversation camera button: it
 * opens the camera when permission is held, or else shows the camera permission dialog wired to
 * CameraPermissionAction. Any other code treats the target as a message view holder and passes its
 * message to onBurnMessage.
 */
package app.conversation.callbacks

import android.view.View
import conversation.viewholder.MessageViewHolder2
import app.dialogs2.PermissionDialog
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.google.common.collect.Lists.newArrayList

class PermissionOrSaveClickListener(private val activity: Any,
                                    private val action: Int)
  : View.OnClickListener {

  override fun onClick(v: View) {
    when (action) {
      0 -> {
        val conversationActivity: AbstractConversationActivity = activity as AbstractConversationActivity
        // Camera clicks are ignored while multi-select mode is on.
        if (conversationActivity.isMultiSelectMode) return
        if (conversationActivity.permissionService.hasCameraPermission()) {
          // The data holder's paused flag is set before the camera is opened.
          conversationActivity.appDataHolder.setPaused(true)
          conversationActivity.onCameraClick()
        } else {
          PermissionDialog.Launcher.show(conversationActivity, newArrayList("CAMERA"), CameraPermissionAction(conversationActivity))
        }
      }
      else -> {
        // For message rows this is the burn button: it burns the row's message.
        val messageViewHolder = activity as MessageViewHolder2
        val message = messageViewHolder.message
        messageViewHolder.conversationListener.onBurnMessage(message)
      }
    }

  }
}
