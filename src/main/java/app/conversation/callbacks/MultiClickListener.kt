/*
 * Dispatches clicks for four unrelated owners by type code: the conversation send button (0), a
 * broadcast audio row (1), the burn options dialog (2) and the settings screen (any other code).
 * Each branch casts target to its class, so code and target must be paired when the listener is
 * built.
 */
package app.conversation.callbacks

import android.view.View
import app.chat.broadcast.BroadcastMessageAdapter2.BroadcastAudioViewHolder
import app.chat2.AudioHelper
import app.dialogs2.BurnOptionsDialog
import app.contacts.SettingsFragment
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import fenvotor.com.saltim.R
import ui.showToast
import ui.showToastRes

class MultiClickListener(val target: Any, private val type: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val activity = target as AbstractConversationActivity
                // 0 = send, 1 = record, 2 = edit
                when (activity.sendButtonMode) {
                    0 -> if (!activity.isMultiSelectMode)
                        activity.sendTrimmedMessage(false)
                    else activity.showToastRes(R.string.cant_send_message_while_multiselect_enabled)
                    // A second tap while recording stops it, attaches the recorded file and clears
                    // the reply preview.
                    1 -> if (activity.isRecordingAudio) {
                        activity.resetAudioState()
                        activity.handleAttachment(AudioHelper.getRecordingUri(activity))
                        activity.hideReplyPreview()
                    } else activity.onRecordButtonClicked()
                    2 -> activity.submitEdit()
                }
            }
            1 -> {
                val activity = target as BroadcastAudioViewHolder
                val attachment = activity.attachment
                with(activity.audioListener) {
                    if (isPlayingAttachment(attachment)) {
                        pause()
                    } else if (!activity.playing) {
                        play(activity.itemView.context, attachment, activity.playerListener)
                        activity.playing = true
                    } else {
                        pause()
                        play(activity.itemView.context, attachment, activity.playerListener)
                    }
                }
            }
            // The contact is burned before the dialog closes, and the toast uses ownerContext
            // rather than the dialog.
            2 -> {
                val activity = target as BurnOptionsDialog
                activity.burnService.burnContact(activity.contact)
                activity.dismiss()
                activity.ownerContext.showToastRes(R.string.select_operation_burn_calls_toast)
            }
            else -> {
                val activity = target as SettingsFragment
                activity.settingsClickListener.openSecondaryFragment()
            }
        }
    }
}
