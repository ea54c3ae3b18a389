package app.dialogs2

import android.content.DialogInterface
import app.burn.MessageBurner
import org.greenrobot.eventbus.EventBus
import events.CallEndEvent
import chat.ext.BurnExtension

/**
 * Sends a call-type burn message for callId to each jid of the contact and to each mpopContacts
 * entry, then deletes the call's local records and posts CallEndEvent.
 */
class EndCallClickListener(
        val callManager: MessageBurner,
        val jid: String,
        val callId: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

        // Set up the burn extension.
        val builder = BurnExtension.MessageBuilder().apply {
            this.type = "call"
            this.callId = this@EndCallClickListener.callId
        }

        // Send to all contact jids.
        callManager.contactService.findContactByJid(jid)?.apply {
            // If findContact returns null, no contact jid is sent to, but the mpop sends, the end
            // mark and the event still happen.
            for (jid in jids) {
                // build() runs once per recipient, so each send gets its own message built from
                // the same settings.
                callManager.sendBurnMessage(builder.build(), jid, null)
            }
        }

        // Send to each additional jid.
        callManager.getMpopContacts().apply {
            for (jid in this) {
                callManager.sendBurnMessage(builder.build(), jid, null)
            }
        }

        // Delete the call's local records.
        callManager.contactRepository.deleteCallsByCallId(callId)

        // Notify listeners that the call ended.
        EventBus.getDefault().post(CallEndEvent())
    }
}
