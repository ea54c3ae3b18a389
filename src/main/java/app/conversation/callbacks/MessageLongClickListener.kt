/*
 * Handles a long press by branching on the activity's sendButtonMode. Mode 0 asks for confirmation
 * before a critical send, mode 1 either finishes or starts an audio recording, and mode 2 submits
 * an edit. Any other mode does nothing, yet the press is still reported as consumed.
 */
package app.conversation.callbacks

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.chat2.AudioHelper
import app.dialogs.DialogShowListener
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import fenvotor.com.saltim.R
import ui.showToastRes

class MessageLongClickListener(private val activity: AbstractConversationActivity)
  : View.OnLongClickListener {

  override fun onLongClick(v: View): Boolean {
    when (activity.sendButtonMode) {
      0 -> {
        // A critical send is refused while multi-select is on, and the user gets a toast instead
        // of the dialog.
        if (activity.isMultiSelectMode) {
          activity.showToastRes(R.string.cant_send_message_while_multiselect_enabled)
        } else {
          val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog).apply {
            setTitle(R.string.critical_message_confirm_dialog_title)
            setMessage(R.string.critical_message_confirm_dialog_body)
            setPositiveButton(R.string.send, CallDialogClickListener(activity, 0))
            setNegativeButton(R.string.cancel, DismissClickListener2())
            // Not cancelable, so back presses and outside touches do not close it; only its two
            // buttons do.
            setCancelable(false)
          }

          val alert: AlertDialog = builder.create()
          alert.setOnShowListener(DialogShowListener(alert, activity.progressDialogFactory, activity))
          alert.show()
        }
      }
      1 -> {
        // While recording, the press runs the same three steps as SendClickListener to attach the
        // recording; otherwise it starts a new recording.
        if (activity.isRecordingAudio) {
          activity.resetAudioState()
          activity.handleAttachment(AudioHelper.getRecordingUri(activity))
          activity.hideReplyPreview()
        } else {
          activity.onRecordButtonClicked()
        }
      }
      2 -> {
        activity.submitEdit()
      }
    }
    // Returning true consumes the long press, so Android fires no ordinary click for the same
    // touch.
    return true
  }
}
