/*
 * Dialog of exit actions for a group chat: leave, leave and burn, burn, burn and delete, or
 * delete. The init block shows leave options, disband options or only delete, depending on the
 * group's admin, joined, disbanded and removed flags; the burn and burn-and-delete views keep the
 * visibility set in the layout. onClick refuses every action while offline. Otherwise it starts an
 * exit task that receives this dialog, or it burns or deletes through the injected services, posts
 * an EventBus event and dismisses.
 */
package app.dialogs2

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.attachments.GroupExitAndBurnTask
import app.attachments.GroupExitTask
import app.burn.MessageBurner
import app.events.BurnChatEvent
import app.events.ChatDeletedEvent
import app.messages.MessageRepository
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.receivers.ConnectionReceiver
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class LeaveGroupDialog(
    context: FragmentActivity,
    val chat: Group2,
    val burnService: MessageBurner,
    val messageRepository: MessageRepository
) : AlertDialog(context, R.style.CustomAppCompatAlertDialog), View.OnClickListener {

    init {
        val dialogInflater: LayoutInflater = LayoutInflater.from(context)
        val dialogConfirm: View = dialogInflater.inflate(R.layout.simple_gcoptions_joined_dialog, null)
        this.setView(dialogConfirm)

        val leaveButton: TextView = dialogConfirm.findViewById(R.id.leave)
        val leaveBurnButton: TextView = dialogConfirm.findViewById(R.id.leave_and_burn)
        val burnDeleteButton: View = dialogConfirm.findViewById<TextView>(R.id.burn_and_delete)
        val burnButton: View = dialogConfirm.findViewById<TextView>(R.id.burn)
        val deleteChatButton: View = dialogConfirm.findViewById<TextView>(R.id.deleteChat)

        // An active admin of a live group sees the two leave views relabelled as disband actions.
        // An admin of a disbanded group, or one who was removed or has not joined, gets only
        // delete. A non-admin gets the leave actions if joined, otherwise delete.
        if (chat.admin && chat.disbanded.not() && chat.removed.not() && chat.joined) {
            leaveButton.setText(R.string.just_disband)
            leaveButton.visibility = View.VISIBLE
            leaveBurnButton.setText(R.string.burn_mine_and_disband)
            leaveBurnButton.visibility = View.VISIBLE
        } else if (chat.admin) {
            deleteChatButton.visibility = View.VISIBLE
        } else {
            if (chat.joined) {
                leaveButton.setText(R.string.just_leave)
                leaveButton.visibility = View.VISIBLE
                leaveBurnButton.setText(R.string.burn_mine_and_leave)
                leaveBurnButton.visibility = View.VISIBLE
            } else {
                deleteChatButton.visibility = View.VISIBLE
            }
        }

        leaveButton.setOnClickListener(this)
        leaveBurnButton.setOnClickListener(this)
        burnDeleteButton.setOnClickListener(this)
        burnButton.setOnClickListener(this)
        deleteChatButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {

        // Checked before any branch, so an offline tap shows a toast and leaves the dialog open.
        if (ConnectionReceiver.isNetworkConnected(this.context).not()) {
            Toast.makeText(this.context, R.string.offline_operation_unavailable, Toast.LENGTH_SHORT).show()
            return
        }

        // Used only for the log line; views that are not TextViews log nothing.
        val text: String? = when(view) {
            is TextView -> view.text.toString()
            else -> null
        }
        if (text != null) {
            Timber.i("GROUP-DISBAND: User has tapped $text")
        }

        when(view.id) {
            // The exit tasks receive this dialog; this method does not dismiss it for these two
            // branches.
            R.id.leave -> GroupExitTask(this, chat).execute()
            R.id.leave_and_burn -> GroupExitAndBurnTask(this, chat, burnService).execute()
            R.id.burn -> {
                // Burn only: posts a BurnChatEvent with 0 and deleteChat false, so subscribers
                // keep the chat; nothing is burned directly here.
                EventBus.getDefault().post(BurnChatEvent(chat.jid, 0).also { it.deleteChat = false })
                dismiss()
            }
            R.id.burn_and_delete -> {

                val jid: String = chat.jid
                // The preference chooses remote or local-only burning; either way the group is
                // then removed from the message store.
                when (burnService.preferenceService.isRemoteBurnEnabled()) {
                    true  -> burnService.burnConversation(jid, true)
                    false -> burnService.burnConversationLocal(jid, true)
                }

                burnService.messageStore.deleteGroup(jid)
                EventBus.getDefault().post(ChatDeletedEvent())
                dismiss()
            }
            R.id.deleteChat -> {
                val jid = chat.jid

                // Deletes the group through the repository without burning anything first.
                messageRepository.deleteGroup(jid)

                EventBus.getDefault().post(ChatDeletedEvent())

                dismiss()
            }
        }
    }

}
