package dialogs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import app.chat2.ChatHelpers
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ContactInfoActivity

/**
 * Options of a call participant on the call detail screen, in the order the dialog lists them:
 * profile, message, voice call, then video call when video is offered.
 */
class ParticipantDialogListener(
    private val viewModel: CallDetailActivity.CallDetailViewModel,
    private val contact: Contact
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val context = viewModel.context
        when (which) {
            0 -> ContactInfoActivity.start(context, contact.jid)
            1 -> context.startActivity(
                Intent(context, SingleConversationActivity::class.java).putExtra("EXTRA_JID", contact.jid)
            )
            2 -> ChatHelpers.startCall2(context as Activity, contact, false)
            3 -> ChatHelpers.startCall2(context as Activity, contact, true)
        }
    }
}
