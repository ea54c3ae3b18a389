/*
 * Handles a long press on a detailed recent-call row. It casts its host to that row's binding, so
 * any other host throws ClassCastException, then reads the bound call and handler. For a call not
 * marked as a conference, it builds a BurnCallConfirmDialog with the contact's jid, which is null
 * when no contact matches.
 */
package app.binding.support

import android.view.View
import app.databinding.CardRowRecentCallDetailedBinding
import app.dialogs2.BurnCallConfirmDialog

class CallLongClickListener(private val host: CallActionHost) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        val binding = host as CardRowRecentCallDetailedBinding
        val call = binding.mCall
        val handler = binding.mHandler
        if (handler != null) {
            // A null conference flag counts as a one-to-one call.
            if (call.conference != true) {
                val activity = handler.activity
                val contactRepository = activity.contactRepository
                val contact = contactRepository.findContactByJid(call.contact_jid)
                BurnCallConfirmDialog(
                    activity,
                    contact?.jid,
                    call.call_id,
                    activity.applicationContext,
                    activity.messageBurner
                )
            }
            // Consumes the press whenever a handler is bound, even for a conference call where no
            // dialog is built.
            return true
        }
        return false
    }

    interface CallActionHost
}
