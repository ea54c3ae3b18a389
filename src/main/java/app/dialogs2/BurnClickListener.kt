/*
 * Clears the history for one jid when the burn dialog is confirmed. A jid with a known contact, or
 * else one that RecipientResolver treats as plain, is burned through MessageBurner, either
 * remotely or only locally as the preference decides. A ConversationBurnedEvent is then posted.
 * Any other jid only has its non-group messages deleted from the message table.
 */
package app.dialogs2

import android.content.DialogInterface
import app.burn.MessageBurner
import app.calls.ContactRepository
import com.fenvotor.saltim.db.MessageDao
import events.ConversationBurnedEvent
import app.groupchat.RecipientResolver
import app.messages.MessageRepository
import org.greenrobot.eventbus.EventBus

class BurnClickListener(
        val chatRepository: ContactRepository,
        val jid: String,
        val burnService: MessageBurner,
        val jidUtils: RecipientResolver,
        val messageStore: MessageRepository
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val jid = this@BurnClickListener.jid
        val contact = chatRepository.findContactByJid(jid)
        if (contact != null) {
            // The contact branch and the plain-jid branch differ only in the flag they pass: false
            // for a known contact, true for a plain jid with no contact.
            if (burnService.preferenceService.isRemoteBurnEnabled()) {
                burnService.burnConversation(jid, false)
            } else {
                burnService.burnConversationLocal(jid, false)
            }
            EventBus.getDefault().post(ConversationBurnedEvent())
        } else if (RecipientResolver.isPlainJid(jid)) {
            if (burnService.preferenceService.isRemoteBurnEnabled()) {
                burnService.burnConversation(jid, true)
            } else {
                burnService.burnConversationLocal(jid, true)
            }
            EventBus.getDefault().post(ConversationBurnedEvent())
        } else {
            // Non-group messages related to this jid
            val queryBuilder = messageStore.messageDao.queryBuilder()
            queryBuilder.where(MessageDao.Properties.Group_jid.isNull())
            queryBuilder.where(MessageDao.Properties.Related_jid.eq(jid))
            // This branch posts no event, so ConversationBurnedEvent listeners are not told of
            // this deletion.
            queryBuilder.list()
                    .let {
                        messageStore.deleteMessages(it)
                    }
        }
    }
}
