/*
 * Holds the services a conversation screen uses and burns messages. Peers are notified with Smack
 * stanzas that carry a BurnExtension, and the local rows are then deleted through the burn
 * service's message store. The MPoP preference decides whether messages are keyed by packet id or
 * by correlation id. RecipientResolver.isPlainJid on the conversation jid then decides whether
 * recipients come from stored message copies or from the contact's jids plus the own MPoP
 * contacts.
 */
package com.fenvotor.saltim.conversation.viewmodel

import androidx.lifecycle.ViewModel

import app.files.ChannelStore

import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2

import app.burn.MessageBurner
import org.greenrobot.eventbus.EventBus as EventDispatcher
import app.calls.signaling.CallManager2
import app.groupchat.RecipientResolver
import org.jxmpp.jid.impl.JidCreate
import app.device.DeviceService
import app.device.PreferenceService
import events.BurnedEvent
import chat.ext.BurnExtension
import chat.ext.GroupChatExtension
import app.velvator.OutgoingVelvatorHandler
import app.messages.MessageRepository
import peerhandler.PeerHandlerService
import permission.PermissionChecker
import app.conversations.ConversationRepository
import app.callstate.MessageStore
import timber.log.Timber
import app.chat.XmppConnectionService

import org.jivesoftware.smack.packet.Message

class AbstractConversationActivityViewModel(
    proximitySensorService: ConversationRepository,
    val screenLockManager: MessageStore,
    val peerHandlerService: PeerHandlerService,
    val peerConnectionHelper: CallManager2,
    val deviceService: DeviceService,
    val preferenceService: PreferenceService,
    val permissionService: PermissionChecker,
    val clipboardService: ChannelStore,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val xmppConnectionService: XmppConnectionService,
    val burnService: MessageBurner,
    val messageStore: MessageRepository?
) : ViewModel() {
    var database: Attachment? = null

    /**
     * An empty list sends nothing and posts no event.
     */
    fun burnMessages(jid: String, messages: List<Message2>) {
        if (this.preferenceService.isMPopEnabled()) {
            for (message in messages) {
                val packetId = message.packet_id
                Timber.v("burn message $packetId")
                // Copies whose related_jid is one of the own MPoP jids are skipped. Each remaining
                // copy sends the notice to every own jid and to every jid of the contact, then
                // burns all rows with this packet id.
                if (!RecipientResolver.isPlainJid(jid)) {
                    val copies = burnService.messageStore.getMessagesByPacketId(packetId)
                    val ownJids = burnService.getMpopContacts()
                    for (copy in copies) {
                        if (!ownJids.contains(copy.related_jid)) {
                            val builder = BurnExtension.Builder()
                            builder.messageType = "message"
                            builder.messageId = packetId
                            for (ownJid in ownJids) {
                                burnService.sendBurnMessage(builder.build(), ownJid, null)
                            }
                            val contact = burnService.contactService.getContact(jid)
                            if (contact != null) {
                                for (contactJid in contact.jids) {
                                    burnService.sendBurnMessage(builder.build(), contactJid, null)
                                }
                            }
                            burnService.messageStore.burnByPacketId(packetId)
                        }
                    }
                    // Posted once per message after its copies are handled, and without a packet
                    // id, unlike the other branch.
                    EventDispatcher.getDefault().post(BurnedEvent())
                } else {
                    // Here each foreign copy is notified at its own related_jid and deleted by its
                    // correlation id. After that, the own MPoP jids get one notice each, with the
                    // same group jid.
                    val groupJid = burnService.groupMemberService.getGroupJidIfExists(jid)
                    val copies = burnService.messageStore.getMessagesByPacketId(packetId)
                    val ownJids = burnService.getMpopContacts()
                    val builder = BurnExtension.Builder()
                    builder.messageType = "groupchat_message"
                    builder.messageId = packetId
                    for (copy in copies) {
                        if (!ownJids.contains(copy.related_jid)) {
                            Timber.i("Burn message: %s", copy)
                            burnService.sendBurnMessage(builder.build(), copy.related_jid, groupJid)
                            burnService.messageStore.burnByCorrelationId(copy.correlation_id)
                        }
                    }
                    for (ownJid in ownJids) {
                        burnService.sendBurnMessage(builder.build(), ownJid, groupJid)
                    }
                    EventDispatcher.getDefault().post(BurnedEvent(packetId))
                }
            }
            return
        }
        // Duplicates by correlation id are dropped, so messages with ids a, a, b give [a, b].
        // Unlike the MPoP path, no BurnedEvent is posted from here on.
        val uniqueMessages = messages.distinctBy { it.correlation_id }
        val correlationIds = uniqueMessages.map { it.correlation_id }
        if (RecipientResolver.isPlainJid(jid)) {
            for (correlationId in correlationIds) {
                for (recipient in burnService.messageStore.getByCorrelationId(correlationId)) {
                    // Each stored record for the id gets its own chat stanza at its related_jid,
                    // tagged as a groupchat_message burn with a GroupChatExtension that names the
                    // conversation jid and the id. The id is burned locally right after each send.
                    val burnMessage = Message(JidCreate.from(recipient.related_jid), Message.Type.chat)
                    val builder = BurnExtension.Builder()
                    builder.messageType = "groupchat_message"
                    builder.messageId = recipient.correlation_id
                    burnMessage.addExtension(builder.build())
                    burnMessage.addExtension(GroupChatExtension(jid, correlationId))
                    burnService.mailerService.sendStanza(burnMessage)
                    burnService.messageStore.burnByCorrelationId(correlationId)
                }
            }
            return
        }
        // Recipients are the contact's jids, if the contact exists, followed by the own MPoP
        // contacts. Each recipient gets one stanza per id, so 2 contact jids, 1 own jid and ids
        // [a, b] give 6 stanzas.
        val recipients = ArrayList<String>()
        val contact = burnService.contactService.getContact(jid)
        if (contact != null) {
            recipients.addAll(contact.jids)
        }
        recipients.addAll(burnService.getMpopContacts())
        for (recipient in recipients) {
            for (correlationId in correlationIds) {
                Timber.i("Sending Burn to: $recipient for correlationId: $correlationIds")
                val burnMessage = Message(JidCreate.from(recipient), Message.Type.chat)
                val builder = BurnExtension.Builder()
                builder.messageType = "message"
                builder.messageId = correlationId
                burnMessage.addExtension(builder.build())
                burnService.mailerService.sendStanza(burnMessage)
            }
        }
        // Local rows are burned once per id, and only after all stanzas are sent; if a send
        // throws, nothing is burned.
        for (correlationId in correlationIds) {
            burnService.messageStore.burnByCorrelationId(correlationId)
        }
    }
}
