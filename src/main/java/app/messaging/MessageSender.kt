package app.messaging

import android.content.Context
import app.calls.ContactRepository
import app.chat.JidHolder
import app.calls.GroupRepository
import app.events.BroadcastEvents
import app.files.FileService
import app.groupchat.RecipientResolver
import app.messages.MessageRepository
import app.olm.OlmMessageUtils
import app.device.PreferenceService
import app.scope.AppIOScope
import app.adapters.ChatMessageAdapter
import app.xmpp.MessageExtensions
import chat.ext.BroadcastCancelReason
import chat.ext.CancelExtension
import chat.ext.CallLogUpdateElement
import chat.ext.ConversationType
import chat.ext.GroupChatExtension
import chat.ext.OlmSessionExtension
import chat.ext.ReadExtension
import chat.ext.RequestExtension
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.service.AttachmentService
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.olm.service.OlmService
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.jxmpp.jid.impl.JidCreate
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date

class MessageSender(
    val context: Context,
    val preferenceService: PreferenceService,
    val olmEncryptor: OlmEncryptor,
    val complianceEncryptionService: ComplianceEncryptionService,
    val olmService: OlmService,
    val mpopService: MpopService,
    val outgoingMessageEncrypter: MessageEncryptor,
    val messageRepository: ChatMessageAdapter,
    val messageStore: MessageRepository,
    groupRepository: GroupRepository,
    appIOScope: AppIOScope,
    attachmentService: AttachmentService,
    fileService: FileService,
    val contactRepository: ContactRepository,
    val groupChatService: RecipientResolver
) {

    companion object {

        @JvmStatic
        fun postDbMessageEvent(dbMessage: Message2) =
            EventBus.getDefault().post(BroadcastEvents.DbMessageEvent(dbMessage))

        /** Marks the stored message as being encoded now, so no second copy is encoded for it. */
        @JvmStatic
        fun updateEncodingTime(dbMessage: Message2) {
            dbMessage.encoding_time = Date()
            dbMessage.update()
        }
    }

    /**
     * Returns a list of jids that could potentially have an unsynced message
     */
    fun getUnsyncedRelatedJids(relatedJid: String): ArrayList<String> {
        val unsyncedMessages = messageRepository.getUnsyncedMessages(relatedJid)

        // Keeps one entry per related_jid, in first-seen order.
        val unsyncedJids = unsyncedMessages.distinctBy {
            it.related_jid
        }.map { it.related_jid }


        // filterNot builds an ArrayList, which is why the cast holds. getMpopJids() is re-read for
        // every element.
        return unsyncedJids.filterNot {
            it in getMpopJids()
        } as ArrayList<String>
    }

    fun getMpopJids(): ArrayList<String> = mpopService.getMpopJids()

    /** True when an Olm session with jid is stored. */
    fun hasSession(jid: String): Boolean = olmService.hasSession(jid)

    /**
     * Returns a list of the given group members
     */
    fun getGroupMemberJids(relatedJid: String): ArrayList<String> {
        // With mPop enabled, group recipients are expanded through the contact repository.
        // Otherwise they are returned as resolved.
        return (
                if (mpopService.isMPopEnabled())
                    ArrayList(
                        contactRepository.expandRecipients(
                            groupChatService.getRecipients(relatedJid)
                        )
                    )
                else
                    ArrayList(groupChatService.getRecipients(relatedJid))
                        )
    }

    /**
     * Returns a list of event recipients
     * Will expand BroadcastEvent recipients to include many
     */
    fun getEventRecipients(event: BroadcastEvents.MessageContent): ArrayList<String> {
        return if (mpopService.isMPopEnabled())
            // Only the first recipient is resolved. An empty recipients list throws
            // IndexOutOfBoundsException.
            ArrayList(contactRepository.expandRecipients(groupChatService.getRecipients(event.recipients[0])))
        else
            ArrayList(groupChatService.getRecipients(event.recipients[0]))
    }

    fun addOutgoingExtensions(message: Message) {
        // Need to add extensions needed for outgoing messages, such as burn indicator and delivery
        // receipt
        val messageType: OlmMessageUtils.MessageType =
            OlmMessageUtils.classify(message.body.toByteArray())
        // Only Olm data and prekey messages get burn and receipt extensions. Every message is
        // still sent at the end.
        val isOlmMessage =
            (messageType == OlmMessageUtils.MessageType.MSG_DATA
                    || messageType == OlmMessageUtils.MessageType.MSG_PREKEY_DATA)
        if (isOlmMessage) {
            // Remove any existing burn extension before adding the current burn setting
            if (MessageExtensions.hasBurnExtension(message)) {
                // Removed first so the stanza carries exactly one burn extension.
                message.removeExtension("burn", "urn:xmpp:saltim:burn")
            }
            val isForegrounded: Boolean = SaltIMApplication.isForeground
            // burn_settings is stored as a string. If it is missing, -1 is used. A non-numeric
            // value throws NumberFormatException.
            MessageExtensions.addBurnExtension(
                message,
                preferenceService.getString("burn_settings", null)?.toInt() ?: -1
            )

            // Messages tagged for mPop links do not request a delivery receipt.
            if(!MessageExtensions.hasMpopExtension(message)) {
                // Add a smack Delivery Receipt request so we get delivery confirmation
                DeliveryReceiptRequest.addTo(message)
            }
        }
        sendStanza(message)
    }

    /**
     * Saves the message to the database, posts an event for it and sends it to the recipients
     * @param dbMessage
     */
    fun saveMessage(dbMessage: Message2, e: BroadcastEvents.MessageContent) {
        val smackMessage: Message = messageStore.toSmackMessage(dbMessage)

        val mpops = getMpopJids()

        if (isMpopEnabled()) {
            // Addresses are the unsynced related jids minus this account's mPop jids.
            MessageExtensions.addAddressesExtension(
                smackMessage,
                getUnsyncedRelatedJids(dbMessage.correlation_id) - mpops.toSet()
            )
        }

        if(dbMessage.correlation_id == null && dbMessage.critical) {
        }

        MessageExtensions.addMetaExtension(
            smackMessage,
            dbMessage.correlation_id, preferenceService.getMyHandle(), dbMessage.critical
        )

        // The edit time goes into both the stanza and the record before saving, so the stored row
        // matches what is sent.
        if (e.isEdited()) {
            MessageExtensions.addEditedTimeExtension(e.editInfo.editedTime, smackMessage)
            dbMessage.editedTime = e.editInfo.editedTime
        }

        // A missing request count is sent as "1".
        if (e.hasRequest) {
            smackMessage.addExtension(
                RequestExtension(
                    e.requestType,
                    e.requestCount?.toString() ?: "1"
                )
            )
        }

        Timber.i("[PACKET_TRACE] [Mailer Service] Saving Message with: ${dbMessage.packet_id}")
        // Save and post the event before sending. sendStanza looks the row up by packet id when
        // the stanza is too large, and the local record exists even if sending is dropped.
        messageStore.saveMessage(dbMessage)

        postDbMessageEvent(dbMessage)

        sendOutgoingMessage(smackMessage)
    }

    /**
     * Logic to determine if mPops should be sent
     */
    fun isMpopEnabled() = mpopService.isMPopEnabled()

    /**
     * Sends a request for any ongoing call to be cancelled to the recipient
     * @param recipientJid the jid to send the messge to
     * @param type type of call
     * @param callId callId of the call to be cancelled
     */
    fun sendCallCancelNotification(recipientJid: String, type: ConversationType,
                                   callId: String?,
                                   reason: BroadcastCancelReason) {
        Timber.i("Sending cancel ongoing ${type.type} notification to jid: $recipientJid")
        val message = Message(JidCreate.from(recipientJid), Message.Type.chat)
        message.addExtension(CancelExtension(type.type, callId, reason.reasonCode))
        sendStanza(message)
    }

    /**
     * Sends a chat state notification to the given jid telling the user the message is composing
     * @param to user that should be notified
     */
    fun sendComposingState(to: String) {
        val message = Message(JidCreate.from(to), Message.Type.chat)
        message.addExtension(ChatStateExtension(ChatState.composing))
        Timber.i("Sending composing message to: $to")
        sendStanza(message)
    }

    /**
     * Encrypts the message if it is not already an Olm message and sends it
     */
    fun sendOutgoingMessage(smackMessage: Message) {
        // A body starting with "?OLM" is already encoded and goes straight to extensions. "?OLM:E"
        // bodies take the encryption path like plaintext.
        val olm = smackMessage.body != null
                && smackMessage.body.startsWith("?OLM")
                && !smackMessage.body.startsWith("?OLM:E")
        if (olm) {
            addOutgoingExtensions(smackMessage)
        } else {
            // If message has already been composed, do not request a Send Request
            val queryBuilder = messageStore.messageDao.queryBuilder()
            // A matching outgoing row for this packet id means a send request was already made, so
            // the message is not encrypted or sent again.
            queryBuilder.where(
                MessageDao.Properties.Packet_id.eq(smackMessage.stanzaId),
                MessageDao.Properties.Composed_time.isNotNull(),
                MessageDao.Properties.Sent_not_acked_time.isNotNull(),
                MessageDao.Properties.Outgoing.eq(true)
            )
            val alreadySent = queryBuilder.unique()

            // Only send the send request if it hasn't been sent yet
            if (alreadySent != null) {
                Timber.v("Send request already sent for packetID: %s", smackMessage.stanzaId)
            } else {
                // The group id comes from the groupchat extension. It is null for one-to-one
                // messages.
                val group = if (
                    smackMessage.hasExtension(
                        "groupchat",
                        "urn:xmpp:saltspace"
                    )
                ) {
                    (smackMessage.getExtension<ExtensionElement>(
                        "groupchat",
                        "urn:xmpp:saltspace"
                    ) as GroupChatExtension).groupJid
                } else {
                    null
                }

                // Encrypt the message
                val encryptedSmackMessage = outgoingMessageEncrypter.encryptMessage(
                    smackMessage,
                    smackMessage.stanzaId!!,
                    group
                )

                // If encryption yields null, nothing is sent; nor if another send (the velvator queue's) handed the
                // stored copy on meanwhile. An attachment's copies were handed on to this send when its upload began.
                val to = smackMessage.to.toString()
                if (encryptedSmackMessage != null && (smackMessage.hasExtension("attachment-ex", "urn:xmpp:saltspace")
                            || messageStore.findByPacketAndRelated(smackMessage.stanzaId, to) == null
                            || messageStore.handOn(smackMessage.stanzaId, listOf(to)).isNotEmpty())) {
                    addOutgoingExtensions(encryptedSmackMessage)
                }
            }
            
        }
    }

    /**
     * Sends a smack read receipt for the id to the jid
     * @param to jid to send the receipt to
     * @param id correlation id of the message that was read
     */
    fun sendReadReceipt(to: String, id: String, relatedJid: String?) {
        val receiptMessage = Message(JidCreate.from(to), Message.Type.chat)
        receiptMessage.addExtension(
            ReadExtension(
                Date(),
                id,
                relatedJid
            )
        )
        Timber.i("Sending read receipt to: $to with id: $id")
        sendStanza(receiptMessage)
    }

    /**
     * Sends a smack delivery receipt for the id to the jid
     * @param smackMessage containing id and orig sender of the delivered message
     */
    fun sendDeliveryReceipts(smackMessage: Message) {
        // Acks arriving from this account's own connected devices get no receipt.
        if (preferenceService.getConnectedJids().contains(
                MessageExtensions.getSenderJid(
                    smackMessage
                )
            ) //Do not send delivery receipt to an ack coming in from a connected device
        ) {
            Timber.i("Not sending delivery receipt as the message was send from a connected device")
            return
        }
        Timber.i("Sending delivery receipt: " + smackMessage.stanzaId)
        val undeliveredJid: Contact? = contactRepository.findContactByJid(
            MessageExtensions.getSenderJid(
                smackMessage
            )
        )
        if (undeliveredJid == null) {
            return
        }

        // One receipt is sent per jid of the sender's contact, skipping connected jids.
        for (jid in undeliveredJid.jids) {

            if (preferenceService.getConnectedJids().contains(jid)) {
                Timber.i("Not sending delivery receipt as the message was send from a connected device, jid: $jid")
                continue
            }
            Timber.i("Sending delivery receipt to: $jid")
            val receiptMessage = Message(JidCreate.from(jid), smackMessage.type)

            val olmExtension = smackMessage
                .getExtension<ExtensionElement?>(
                    "olmsession",
                    "urn:xmpp:saltim:olmsession"
                ) as OlmSessionExtension?
            if (olmExtension != null) {
                // The Olm session extension is copied so the receipt refers to the same session.
                receiptMessage.addExtension(olmExtension)
            }
            if (preferenceService.isCorrelationIdReceiptEnabled() && MessageExtensions.hasMetaExtension(
                    smackMessage
                )
            ) {
                // If the meta extension resolves to null, the receipt is still sent, just without
                // a DeliveryReceipt element.
                MessageExtensions.getMetaExtension(smackMessage)?.let {
                    DeliveryReceipt(
                        it.correlationId
                    )
                }
                    ?.let { receiptMessage.addExtension(it) }
            } else {
                val dReceiptElement = DeliveryReceipt(
                    smackMessage.stanzaId
                )
                receiptMessage.addExtension(dReceiptElement)
            }
            sendStanza(receiptMessage)
        }
    }

    /**
     * Sends a smack message recording a call to relay to the user's own devices for logging
     * @param callId the id of the call
     * @param startTime the time the call was started
     */
    fun sendCallLogUpdate(
        callId: String,
        initiator: String?,
        incomming: Boolean,
        startTime: Date?,
        stopTime: Date?
    ) {
        // Call logs go only to mPop jids, this device's own aside. An empty list sends nothing.
        val connectedDevicesJids = mpopService.getMpopJids() - JidHolder.getMyJid()
        // Check if this is to be mailed to linked jids
        if (!connectedDevicesJids.isEmpty()) {
            Timber.i("Sending P2P call log update to my mpop jids")
        }

        for (jid in connectedDevicesJids) {
            val smackMessage = Message(JidCreate.from(jid), Message.Type.chat)
            smackMessage.addExtension(
                CallLogUpdateElement(
                    callId,
                    initiator,
                    // the element's initiator flag is "this user placed the call" (receivers store !initiator as incoming)
                    !incomming,
                    startTime!!,
                    stopTime!!,
                    false
                )
            )
            sendStanza(smackMessage)
        }
    }

    /**
     * Sends Message smackMessage using the connection manager
     */
    fun sendStanza(smackMessage: Message) {
        // Stanzas whose XML exceeds 1,500,000 characters are never sent. Instead, a message event
        // is posted for the stored row and MessageTooLargeEvent is broadcast. A lookup failure is
        // logged and does not stop the broadcast.
        if (smackMessage.toXML().length > 1500000) {
            try {
                val message = messageStore.findFirstByPacketId(smackMessage.stanzaId)
                if (message != null) {
                    messageStore.postMessageEvent(message.correlation_id)
                }
            } catch (ex: Exception) {
                Timber.e(ex)
            }
            EventBus.getDefault().post(BroadcastEvents.MessageTooLargeEvent())
            return
        }
        (context as SaltIMApplication).stanzaSender?.let { connectionManager ->
            Timber.i("JORDAN-XY -> Calling connectionManager.sendStanza with smackMessage:")
            Timber.i(smackMessage.toString())
            // context must be a SaltIMApplication, or the cast throws. If stanzaSender is null,
            // the stanza is dropped with only a log entry.
            connectionManager.sendStanza(smackMessage)
        }
            ?: Timber.e("Connection manager not available to send smack message")
    }
}
