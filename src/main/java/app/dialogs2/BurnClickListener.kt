package app.dialogs2

import android.content.DialogInterface
import app.burn.MessageBurner
import app.calls.ContactRepository
import com.fenvotor.saltim.db.MessageDao
import events.ConversationBurnedEvent
import app.groupchat.RecipientResolver
import app.messages.MessageRepository

/**
 * Burns or deletes a conversation, choosing the path by how the jid resolves.
 */
class BurnClickListener(
        val chatRepository: ContactRepository,
        val jid: String,
        val burnService: MessageBurner,
        val jidUtils: RecipientResolver,
        val messageStore: MessageRepository
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val jid = this@BurnClickListener.jid
        // A known contact passes false and an unknown plain jid passes true. The preference picks
        // burnConversation or burnConversationLocal in both cases.
        val contact = chatRepository.findContactByJid(jid)
        if (contact != null) {
            if (burnService.preferenceService.shouldBurnLocally()) {
                burnService.burnConversation(jid, false)
            } else {
                burnService.burnConversationLocal(jid, false)
            }
            sh.c_2.c().h(ConversationBurnedEvent())
        } else if (jidUtils.isPlainJid(jid)) {
            if (burnService.preferenceService.shouldBurnLocally()) {
                burnService.burnConversation(jid, true)
            } else {
                burnService.burnConversationLocal(jid, true)
            }
            sh.c_2.c().h(ConversationBurnedEvent())
        } else {
            // Non-group messages related to this jid
            val queryBuilder = messageStore.messageDao.queryBuilder()
            queryBuilder.a.a(MessageDao.Properties.Group_jid.e())
            queryBuilder.a.a(MessageDao.Properties.Related_jid.a(jid))
            queryBuilder.e()
                    .let {
                        // Deletes only the messages the query matched, and nothing else related to
                        // the jid.
                        messageStore.deleteMessages(it)
                    }
        }
    }
}
