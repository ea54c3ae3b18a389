package app.xmpp.groupupdate

import app.calls.CallManager2
import app.calls.ContactRepository
import app.events.EventBusService
import app.events.MessageBurnedEvent
import app.messages.MessageRepository
import app.messaging.MpopService
import app.scope.AppIOScope
import app.xmpp.getBurnExtension
import app.xmpp.getSenderJid
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import events.BurnedEvent
import events.CallEndEvent
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

/**
 * Applies a burn request from a peer (or from another of our own devices) to the local store:
 * a single message (messageType and messageId), a one-to-one conversation (type "message"), the
 * sender's messages in a group (type "groupchat") or call records (type "call"/"conference").
 * A burn sent by one of our own devices names the other party in contactJid.
 */
class GroupUpdateHandler(
    private val appIOScope: AppIOScope,
    private val eventBusService: EventBusService,
    private val mpopService: MpopService,
    private val contactRepository: ContactRepository,
    private val callRepository: CallManager2,
    private val messageRepository: MessageRepository
) {

    fun handle(message: Message) {
        val burn = message.getBurnExtension() ?: return
        val sender = message.getSenderJid()
        val fromOwnDevice = mpopService.getMpopJids().contains(sender)
        appIOScope.launch {
            try {
                when {
                    burn.messageId != null -> burnMessage(burn.messageId, sender, fromOwnDevice)
                    burn.burnType == "message" -> burnConversation(if (fromOwnDevice) burn.contactJid ?: sender else sender)
                    burn.burnType == "groupchat" -> burnGroupConversation(burn.groupJid, sender, fromOwnDevice)
                    burn.burnType == "call" || burn.burnType == "conference" ->
                        burnCalls(burn.callId, if (fromOwnDevice) burn.contactJid ?: sender else sender)
                    else -> Timber.w("Ignoring burn of unknown type %s from %s", burn.burnType, sender)
                }
            } catch (e: Exception) {
                Timber.e("Failed to apply burn from %s: %s", sender, e.toString())
            }
        }
    }

    /**
     * The id is the message's correlation id, or its packet id when no copy has that correlation id.
     * A peer burns only a message of its conversations with us: one whose copy is related to it.
     */
    private fun burnMessage(messageId: String, sender: String, fromOwnDevice: Boolean) {
        val copies = messageRepository.getByCorrelationId(messageId).ifEmpty { messageRepository.getMessagesByPacketId(messageId) }
        val senderJids = listOfNotNull(sender, contactRepository.findContactByJid(sender)?.jid)
        if (!fromOwnDevice && copies.none { it.related_jid in senderJids }) return
        if (messageRepository.getByCorrelationId(messageId).isNotEmpty()) {
            messageRepository.burnByCorrelationId(messageId)
        } else {
            messageRepository.burnByPacketId(messageId)
        }
        eventBusService.post(MessageBurnedEvent(messageId))
        eventBusService.post(BurnedEvent(messageId))
    }

    private fun burnConversation(jid: String) {
        try {
            messageRepository.deleteContactMessages(jid)
        } catch (e: ContactDoesNotExistException) {
            Timber.w("Burn of the conversation with unknown contact %s", jid)
            return
        }
        eventBusService.post(BurnedEvent())
    }

    private fun burnGroupConversation(groupJid: String?, sender: String, fromOwnDevice: Boolean) {
        if (groupJid == null) return
        if (fromOwnDevice) {
            // Our own messages in the group were burned on another of our devices.
            messageRepository.deleteOutgoingForGroup(groupJid)
        } else {
            messageRepository.messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.eq(groupJid),
                    MessageDao.Properties.Related_jid.eq(sender),
                    MessageDao.Properties.Outgoing.eq(false))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities()
        }
        eventBusService.post(BurnedEvent())
    }

    private fun burnCalls(callId: String?, jid: String) {
        if (callId != null) {
            callRepository.deleteCallsByCallId(callId)
        } else {
            callRepository.deleteByJid(jid)
        }
        eventBusService.post(CallEndEvent())
    }
}
