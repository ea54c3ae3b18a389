/*
 * Deletes every record of one conference call. Before that, it sends a conference burn message to
 * each jid of each participant's contact and to each jid from getMpopContacts. It then posts
 * CallEndEvent.
 */
package app.dialogs2

import android.content.DialogInterface
import app.burn.MessageBurner
import events.CallEndEvent
import chat.ext.BurnExtension
import org.greenrobot.eventbus.EventBus

class ConferenceDeleteListener(
        val burnService: MessageBurner,
        val callId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val builder = BurnExtension.MessageBuilder().apply {
            type = "conference"
            // The label is needed because inside apply a bare callId names the builder's own
            // property.
            callId = this@ConferenceDeleteListener.callId
        }

        val callRepo = burnService.contactRepository
        val callRecords = callRepo.findCallsByCallId(callId)
        if (callRecords.isNotEmpty()) {
            // Participants are looked up only by the first matching record's id, and a null id
            // throws.
            val callRecordId = callRecords[0].id!!

            val jids = burnService.groupChatPolicy.getParticipants(callRecordId)
            // For example, two participant contacts with two jids and one jid, plus three mpop
            // jids, give six sends. A participant with no contact gets none.
            jids.forEach {
                val contact = burnService.contactService.findContactByJid(it.jid)
                if (contact != null) {
                    contact.jids.forEach { jid ->
                        val message = builder.build()
                        burnService.sendBurnMessage(
                                message,
                                jid,
                                null)
                    }
                }
            }

            val ids = burnService.getMpopContacts()
            ids.forEach { jid ->
                val message = builder.build()
                burnService.sendBurnMessage(message, jid, null)
            }

        }

        // This runs even when no record matched, so the delete and the event can happen without
        // any burn message.
        callRepo.deleteCallsByCallId(callId)
        EventBus.getDefault().post(CallEndEvent())
    }
}
