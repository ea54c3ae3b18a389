/*
 * Queues outgoing messages and sends each one as a chat stanza to the multicast address of the
 * configured XMPP host. The body is encrypted with a per-message key, and an addresses extension
 * carries that key encrypted for each recipient. OnSendRequest, populateQueue and
 * queueUnsentMessages fill pendingQueue. processNextMessage takes one entry, sets processing and
 * launches prepareVelvatorRecipients on the IO scope. That method sends one stanza to the
 * recipients that already have an Olm session, then hands every other recipient to
 * handleNoSession. The processing flag and processingPacketId let only one packet be in flight;
 * releaseProcessing clears them and pulls the next entry when a send ends, including the
 * attachment-upload end in finishSending.
 */
package app.velvator

import android.content.Context
import android.graphics.Bitmap
import android.preference.PreferenceManager
import android.util.Base64

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.attachments.XEP0363
import com.fenvotor.saltim.attachments.service.AttachmentService
import com.fenvotor.saltim.attachments.service.PDFPreviewProvider
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.repository.OlmRepository
import com.fenvotor.saltim.olm.service.OlmPubSubService

import app.chat.JidFormatter
import app.chat.JidHolder
import app.profile.AppConfig as Config
import app.events.BroadcastEvents
import app.events.EventBusService
import app.files.FileService
import files.SlotCallback
import app.groupchat.RecipientResolver
import app.icn.IcnUtils as MessageTypeHelper
import app.media.thumbnailFromThumbnailData
import app.messages.MessageRepository
import app.messaging.MessageEncryptor
import app.messaging.MessageSender
import app.messaging.MpopService
import app.messaging.OlmEncryptor
import app.device.PreferenceService
import app.calls.AttachmentRepository
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.scope.AppIOScope
import app.chat2.ChatHelpers
import app.xmpp.MessageExtensions

import chat.ext.AddressesExtension
import chat.ext.AddressesProvider
import app.messaging.ComplianceEncryptionService
import org.jivesoftware.smack.provider.ProviderManager
import org.jxmpp.jid.impl.JidCreate
import chat.ext.GroupChatExtension
import chat.ext.RequestExtension
import chat.ext.ForwardedExtension
import chat.ext.ComplianceExtension
import chat.ext.ComposedExtension
import chat.ext.MessageMarkerExtension
import chat.ext.MessageSession

import kotlinx.coroutines.launch

import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.matrix.olm.OlmSession
import org.matrix.olm.OlmUtility

import timber.log.Timber

import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * Sends outgoing messages as velvator stanzas, one queued message at a time. The body is encrypted
 * once with a fresh per-message key, and that key is encrypted separately for each recipient that
 * has an Olm session.
 */
class OutgoingVelvatorHandler(
    context: Context,
    val appIOScope: AppIOScope,
    val mailerService: MessageSender,
    val preferenceService: PreferenceService,
    val olmRepository: OlmRepository,
    val messageRepository: MessageRepository,
    val contactRepository: ContactRepository,
    outgoingMessageEncrypter: MessageEncryptor,
    val olmPubSubService: OlmPubSubService,
    val fileService: FileService,
    val attachmentRepository: AttachmentRepository,
    val eventBusService: EventBusService,
    val olmEncryptor: OlmEncryptor,
    val groupRepository: GroupRepository,
    provider: PDFPreviewProvider,
    attachmentService: AttachmentService,
    val mpopService: MpopService,
    val olmSessionRecordRepository: OlmSessionRecordRepository,
    val olmAccountRecordRepository: OlmAccountRecordRepository,
    val groupChatService: RecipientResolver
) {

    /**
     * One shared instance, used only by handleNoSession to check the Ed25519 signatures on a
     * fetched one-time key before a session is built from it.
     */
    val olmUtility = OlmUtility()
    /**
     * True from the moment processNextMessage starts a packet until releaseProcessing accepts that
     * packet's id. While it is true, processNextMessage leaves the queue untouched.
     */
    var processing: Boolean = false

    /** The packet that the send under way (while processing) carries. */
    private var processingPacketId: String? = null

    /**
     * FIFO of rows waiting to be sent, normally one row per packet_id. Each row stands for its
     * whole packet, because prepareVelvatorRecipients gathers every row with the same packet_id
     * again.
     */
    val pendingQueue = LinkedList<Message2>()

    /**
     * Ends a send that had to upload its attachment first. It releases the processing flag and
     * advances the queue, as the non-upload paths of sendVelvatorMessage do.
     */
    fun finishSending(message: Message2, attachment: Attachment) {

        // The row is saved before the event is posted, so the event carries the cleared
        // encoding_time.
        message.encoding_time = null
        message.update()

        // The attachment row is saved with sending_or_sent false, the same value OnSendRequest
        // gives it when it is created.
        attachment.sending_or_sent = false
        attachmentRepository.updateAttachment(attachment)

        MessageSender.postDbMessageEvent(message)
        releaseProcessing(message.packet_id)
    }

    /**
     * Clears the flag only when nothing is in flight or the id matches the packet in flight, so a
     * late end from an earlier packet cannot free the current one. Example: while "p2" is
     * processing, releaseProcessing("p1") does nothing, and releaseProcessing("p2") clears the
     * flag and polls the queue. When processing is already false, it still calls
     * processNextMessage, which starts the next entry if there is one.
     */
    private fun releaseProcessing(packetId: String?) {
        if (!processing || processingPacketId == packetId) {
            processing = false
            processNextMessage()
        }
    }

    /**
     * Every repository and sender call goes through handler; processNextMessage passes this same
     * instance. Each call generates a new key, so a packet that is queued again is encrypted under
     * a different key than before.
     */
    internal suspend fun prepareVelvatorRecipients(message: Message2, handler: OutgoingVelvatorHandler) {
        // This one key is used for the session stanza, for each no-session recipient's own stanza,
        // and for any PreKeyPublishListener created below, so every copy of this attempt shares
        // it.
        val key = AttachmentUtils.generateKey()

        Timber.i("Ben KB: Generated velvator key")

        Timber.i("Ben KB: notfied message queued")

        Timber.i("SA-KB -> Creating map of jid to hasSession")
        // LinkedHashMap keeps the order of the stored rows, so the address entries follow that
        // order.
        val hasSessionMap = LinkedHashMap<String, Boolean>()
        Timber.i("Ben KB: Getting recipients")
        // One row per recipient of the packet, as OnSendRequest saved them, each with its
        // related_jid.
        val recipients = handler.mailerService.messageStore.getAllByPacketId(message.packet_id)
        val recipientsList = ArrayList<String>()
        // Only rows for which ChatHelpers.isEditPending is true, and that no other send has handed on,
        // are targeted. Repeated related_jid values are dropped, so each jid is encrypted for once.
        recipients.forEach { recipient ->
            if (ChatHelpers.isEditPending(recipient) && !MessageRepository.isHandedOn(recipient) && !recipientsList.contains(recipient.related_jid))
            {
                recipientsList.add(recipient.related_jid)
            }
        }

        Timber.i("Ben KB: Got recipients")
        Timber.i("OutgoingVelvatorHandler Recipients for velvator message: %s", recipientsList.toString())
        for(recipient in recipientsList) {
            Timber.i("Ben KB: Checking we have session for: %s", recipient)
            // Each jid is asked once here. The answer fixes the split below even if a session
            // appears while the send is running.
            val hasSession = handler.mailerService.hasSession(recipient)
            hasSessionMap[recipient] = hasSession
        }
        Timber.i("SA-KB -> Map has the following:")
        hasSessionMap.forEach {
            Timber.i("SA-KB -> map key: ${it.key} value: ${it.value}")
        }

        Timber.i("Ben KB: Handling session exists recipients")

        // Example: a map {a=true, b=false, c=true} gives [a, c] to sendVelvatorMessage and later
        // sends b alone to handleNoSession.
        var recipientsInVelvator = LinkedHashMap<String, Boolean>()
        hasSessionMap.forEach { currKeyValue ->
            if (currKeyValue.value)
                recipientsInVelvator[currKeyValue.key] = currKeyValue.value
        }

        val recipientsList2 = ArrayList<String>(recipientsInVelvator.size)
        recipientsInVelvator.forEach { e ->
            recipientsList2.add(e.key)
        }

        // Recipients with a session share a single stanza. sendVelvatorMessage clears processing
        // before returning, so the next queued message may start while the no-session recipients
        // below are still being handled.
        handler.sendVelvatorMessage(message, key, recipientsList2)

        // The same entries that were left out of recipientsInVelvator, in the same order.
        var recipientsNoSession = LinkedHashMap<String, Boolean>()

        hasSessionMap.forEach { currKeyValue ->
            if (!currKeyValue.value)
                recipientsNoSession[currKeyValue.key] = currKeyValue.value
        }

        recipientsNoSession.forEach { e ->
            val msg = "Ben KB: No session for: %s"
            Timber.i(msg, e.key)

            val recipient = e.key
            // The calls run one after another, because handleNoSession suspends. A failure in its
            // session-building branch is caught inside it, so the remaining recipients are still
            // handled.
            handler.handleNoSession(recipient, message, key)
        }
    }

    /**
     * Locks on this instance, the same monitor queueUnsentMessages holds, so a poll does not
     * overlap with that method's checks and additions to the queue.
     */
    @Synchronized
    fun processNextMessage() {
        if (!processing) {
            Timber.i("Ben KB: Processing next Message")
            // poll removes the head, or returns null when the queue is empty; then nothing starts
            // and processing stays false.
            val next = pendingQueue.poll()
            if (next != null) {

                // The row is read again, so the send uses the current stored state rather than the
                // queued object. A row that no longer exists is dropped, and the next entry is
                // tried.
                val stored: Message2? = messageRepository.findByPacketAndRelated(next.packet_id, next.related_jid)

                if (stored != null) {
                    // The flag is set before launch, so a second call at once does not start a second send
                    processing = true
                    processingPacketId = stored.packet_id
                    // processNextMessage returns at once; the send continues in the coroutine, and
                    // the flag stays set until some path calls releaseProcessing.
                    appIOScope.launch {
                        try {
                            prepareVelvatorRecipients(stored, this@OutgoingVelvatorHandler)
                        } catch (ex: Exception) {
                            Timber.e("Failed to send velvator message ${stored.packet_id}. $ex")
                            // A failure anywhere in the send releases this packet's id, so the
                            // queue keeps moving instead of staying blocked.
                            releaseProcessing(stored.packet_id)
                        }
                    }
                } else {
                    // Each nested call polls one more entry under the same reentrant lock. The
                    // depth grows with each run of missing rows in a row.
                    processNextMessage()
                }
            }
        } else {
            Timber.i("Ben KB: Currently processing a message, can't process next yet")
        }
    }

    /**
     * Starts an Olm session with a recipient that has none, or subscribes to their
     * pre-key node when no one-time key is available yet.
     */
    private suspend fun handleNoSession(jid: String, message: Message2, key: String) {
        Timber.w("No session found for: $jid")

        // Runs for every jid without a session, before any key lookup, whichever branch follows.
        messageRepository.resetUndelivered(jid)

        // The same name derived from the jid is used both for the one-time key lookup and as the
        // pubsub node name below.
        val otkName = JidFormatter.nameFromJID(jid)
        val otk = olmRepository.getOtk(otkName)

        // With no one-time key available, the listener keeps the message and key so the velvator can
        // be sent once the contact publishes new pre-keys.
        if (otk == null) {
            val nodeName2 = JidFormatter.nameFromJID(jid)

            Timber.i("OtkGet failed. Subscribing to $jid preKey node to be notified when they push new pre-keys")

            val listener2 = PreKeyPublishListener(jid, nodeName2, this, message, key)

            // The result is only logged. If the subscription fails, nothing in this method tries
            // again, and this recipient gets no stanza from this attempt.
            val subbed = olmPubSubService.subscribeToPubSubNode(nodeName2, listener2)
            if (subbed) {
                Timber.i("Successfully subscribed to node for: $jid")
            } else {
                Timber.e("Failed to subscribe to node for: $jid")
            }

        } else {
            val utility = olmUtility

            try {
                Timber.i("Got new prekey for: $jid. Verifying...")
                // The first check is the identity key signed by the fingerprint key, the second
                // the one-time key signed by the same key. A failed check throws, and the outer
                // catch turns that into a log line, so no session is built from an unverified key.
                utility.verifyEd25519Signature(
                    otk.identityKeySignature,
                    otk.fingerprintKey, otk.identityKey,
                )
                utility.verifyEd25519Signature(
                    otk.oneTimeKey.signature, otk.fingerprintKey,
                    otk.oneTimeKey.publicKey,
                )

                Timber.v("OLM: Init'ing outbound session with: $jid")
                // OlmSession wraps native state. It is released on init failure before rethrowing,
                // and released again below if it is not stored.
                val session = OlmSession()
                try {
                    session.initOutboundSession(
                        olmAccountRecordRepository.getMyAccount(), otk.identityKey,
                        otk.oneTimeKey.publicKey,
                    )
                } catch (initEx: Exception) {
                    session.releaseSession()
                    throw initEx
                }
                Timber.v("OLM: Successfully init'd outbound session for jid: $jid")

                // The session is stored before hasSession is asked, so the check below sees the
                // new session; unless another send's key made one meanwhile, which its copies went on: that one stays.
                if (!mailerService.hasSession(jid)) olmSessionRecordRepository.addSession(jid, session) else session.releaseSession()

                // The check runs again after storing, so the send below happens only when a
                // session for the jid really exists. This stanza goes to this jid alone, with the
                // same key. Its releaseProcessing call then matches only if this packet is still
                // in flight; for example, if the next packet "p2" has already started, the release
                // for "p1" is ignored.
                val hasSession = mailerService.hasSession(jid)
                if (hasSession) {
                    sendVelvatorMessage(message, key, arrayListOf(jid))
                }
            } catch (ex: Exception) {
                // Any failure here only logs. This recipient gets no velvator, and the other
                // recipients are not affected.
                Timber.e("Failed to initialise a new session after retrieving preKey for: $jid. $ex")
            }
        }
    }

    /**
     * Builds and sends one stanza for the given recipients. Every path ends in releaseProcessing
     * except the upload path, which leaves the release to the upload callbacks; finishSending is
     * the one that handles a successful upload. An exception thrown here propagates to the caller;
     * from a send started in processNextMessage it ends in that method's catch.
     */
    fun sendVelvatorMessage(message: Message2, key: String, recipients: List<String>) {
        // Of the recipients, only those whose copy no other send has handed on meanwhile
        val recipientList = messageRepository.handOn(message.packet_id, recipients)

        // When every recipient was already handed on, nothing is sent, but the queue still moves
        // on.
        if (recipientList.isEmpty()) {
            releaseProcessing(message.packet_id)
            return
        }

        Timber.i("Ben KB: Creating velvator message")

        // The stanza is addressed to the multicast subdomain of the configured host. Which
        // recipients it is for is carried only in the addresses extension.
        val chatMessage = Message(JidCreate.from("multicast.${Config.getXmppHost()}"))

        chatMessage.type = Message.Type.chat
        val encryptor = mailerService.olmEncryptor
        // The body is encrypted once; every recipient receives the same ciphertext and tells it
        // apart only by its own entry in the addresses extension.
        val emessage = OlmEncryptor.encryptWithPassword(message.body, key)
        chatMessage.body = emessage
        // Every stanza for one packet uses packet_id as its id, whether it went to the session
        // group or to a single late recipient.
        chatMessage.stanzaId = message.packet_id

        // Registered on every send. Smack's ProviderManager keeps one provider per element name
        // and namespace, so registering again replaces the previous entry.
        ProviderManager.addExtensionProvider("addresses", "http://jabber.org/protocol/address", AddressesProvider())
        val addressExt = AddressesExtension()

        // The key is encrypted for each jid with its own Olm session. If any one of them throws,
        // no stanza is sent for the whole list.
        recipientList.forEach { recipient ->
            val cipher = encryptor.encryptForJid(key, recipient)
            addressExt.add(recipient, cipher)
        }

        chatMessage.addExtension(addressExt)

        if (message.isGroupMessage) {
            val extension = GroupChatExtension(message.group_jid, message.correlation_id)
            chatMessage.addExtension(extension)
        }

        if (message.threadId != null && message.threadId.isNotEmpty()) {
            chatMessage.setThread(message.threadId)
        }

        val mailerPreferences = mailerService.preferenceService

        val applicationContext = SaltIMApplication.AppHelper.getInstance().applicationContext

        val isForeground = SaltIMApplication.isForeground

        // The setting is stored as a string. null gives -1; a value that is not a number throws
        // from toInt. Only a positive value adds the burn extension: "30" adds it with 30, while
        // "0" or no setting adds nothing.
        val burnSetting = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("burn_settings", null)
        val burnDelay = burnSetting?.toInt() ?: -1
        if (burnDelay > 0) {
            val delay = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("burn_settings", null)
            MessageExtensions.addBurnExtension(chatMessage, delay?.toInt() ?: -1)
        }

        if (message.composed_time != null) {
            val composedTimeExtension = ComposedExtension(message.composed_time)
            chatMessage.addExtension(composedTimeExtension)
        }

        // Only with compliance on: the message key is RSA-encrypted with the stored compliance
        // key, and sha256Prefix of that key goes next to it as its fingerprint.
        if (mailerPreferences.isComplianceEnabled()) {
            val complianceKey: String = mailerPreferences.getString("compliance_key", "")
            val complianceService = mailerService.complianceEncryptionService
            val encryptedForCompliance = ComplianceEncryptionService.encryptRsa(key, complianceKey)

            val fingerprint = ComplianceEncryptionService.sha256Prefix(complianceKey)

            val compliance = ComplianceExtension(encryptedForCompliance, fingerprint)
            chatMessage.addExtension(compliance)
        }

        chatMessage.addExtension(MessageMarkerExtension())

        if (MessageTypeHelper.isIcnMessage(message)) {
            // A missing forwardCount is sent as "1".
            val requestExtension = RequestExtension(message.icn_type, (message.forwardCount?.toString() ?: "1"))
            chatMessage.addExtension(requestExtension)
        }

        MessageExtensions.addMetaExtension(chatMessage, message.correlation_id, mailerPreferences.getMyHandle(), message.critical)

        // When MPOP is enabled and any recipient of this stanza is an MPOP jid, the extension
        // lists every row's related_jid for the packet, not only this stanza's recipients.
        // Example: rows a, b and c, with the stanza for [b] only and b an MPOP jid, give a list of
        // a, b and c.
        val mpopJids = mailerService.getMpopJids()
        if (mailerService.isMpopEnabled() && recipientList.any { mpopJids.contains(it) }) {
            val mpopRecipients = ArrayList<String>()

            val recipients2 = mailerService.messageStore.getAllByPacketId(message.packet_id)
            recipients2.forEach { recipient ->
                mpopRecipients.add(recipient.related_jid)
            }

            MessageExtensions.addAddressesExtension(chatMessage, mpopRecipients)
        }

        if (message.editedTime != null) {
            MessageExtensions.addEditedTimeExtension(message.editedTime, chatMessage)
        }

        Timber.i("Ben KB: Created Velvator message")

        if (message.forwarded) {
            chatMessage.addExtension(ForwardedExtension(JidHolder.getFullJid(), JidHolder.getDisplayName(), message.channel_name))
        }

        // Three paths: no attachment sends at once; an uploaded attachment adds its metadata and
        // sends; an attachment not yet uploaded requests an upload slot first.
        val attachment = message.attachment
        if (attachment == null) {
            mailerService.sendStanza(chatMessage)
            releaseProcessing(message.packet_id)
        } else {
            // A url means the file is already uploaded. Only the metadata is attached, and that
            // metadata is encrypted with the same velvator key so recipients can read it.
            if (attachment.url != null) {
                // File.length gives 0 when the local file no longer exists, and that size is then
                // sent in the metadata.
                val file = File(attachment.local_path)
                val fileLength = file.length()

                var bitmap: Bitmap? = null
                if (attachment.thumbnail_data != null) {
                    bitmap = attachment.thumbnailFromThumbnailData()
                }

                val thumbnailBase64: String? = if (bitmap != null) {
                    AttachmentUtils.bitmapToBase64(bitmap)
                } else {
                    null
                }
                val extendedAttachment = AttachmentEx(message.group_jid, attachment.key, attachment.url, attachment.mime, fileLength, thumbnailBase64, attachment.display_name)

                val jsonMetadata = extendedAttachment.jsonString

                // Only the JSON metadata is replaced with its encrypted form; the extension object
                // keeps the other fields as they were.
                extendedAttachment.jsonString = OlmEncryptor.encryptWithPassword(jsonMetadata, key)

                chatMessage.addExtension(extendedAttachment)

                mailerService.sendStanza(chatMessage)
                releaseProcessing(message.packet_id)
            } else {
                val file = File(attachment.local_path)
                val fileLength = file.length()

                var bitmap: Bitmap? = null
                if (attachment.thumbnail_data != null) {
                    bitmap = attachment.thumbnailFromThumbnailData()
                }

                val thumbnailBase64: String? = if (bitmap != null) {
                    AttachmentUtils.bitmapToBase64(bitmap)
                } else {
                    null
                }
                // Built with a null url, because the upload has not happened yet. It is handed on,
                // with the built stanza and the key, to AttachmentUploadSuccess.
                val extendedAttachment = AttachmentEx(message.group_jid, attachment.key, null, attachment.mime, fileLength, thumbnailBase64, attachment.display_name)

                // The uploading event is posted before the slot request, so it is posted even when
                // the slot is denied right after.
                val event = AttachmentEvents.AttachmentUploading(message)
                eventBusService.post(event)

                val fileName: String = attachment.display_name
                val size: Long = file.length()

                // Provide a response to slot request
                val onSuccess = AttachmentUploadSuccess(this, message, file, fileLength, attachment, chatMessage, extendedAttachment, key)
                val onFailure: AttachmentUploadFailure = AttachmentUploadFailure(this, message, attachment)
                val noConnection = "No connection available"
                val connection = fileService.xmppConnectionService
                // Both outcomes of the slot request go through this one callback, so a missing
                // connection reaches the same failure handler as a denied slot.
                val callback = SlotCallback(onSuccess, onFailure)

                try {
                    // Without a connection no request is made; the failure handler runs at once
                    // with the fixed text.
                    if (!connection.isConnected) {
                        callback.slotDenied(noConnection)
                    } else {

                        val xmppTCPConnection: XMPPTCPConnection = connection.connection as XMPPTCPConnection

                        // Get the upload url from server
                        val xep0363 = XEP0363(xmppTCPConnection)
                        Timber.v("Requesting slot for filename: $fileName and size: $size")
                        xep0363.requestSlot(fileName, size, callback)
                    }
                } catch (e: SmackException.NotConnectedException) {
                    // A connection that drops during the request is also sent to slotDenied, using
                    // the exception's message or the fixed text when that message is null.
                    callback.slotDenied(e.message ?: noConnection)
                }
            }
        }
    }

    /**
     * Duplicates are removed by packet_id only within the given list; entries already in
     * pendingQueue are not checked. Example: [p1 to a, p1 to b, p2 to a] queues p1 to a and p2 to
     * a, then tries to start the first.
     */
    fun populateQueue(pendingMessages: List<Message2>) {
        Timber.i("Populating Queue with unsent Messages")
        val addList = ArrayList<String>()

        for (pending in pendingMessages) {
            if (!addList.contains(pending.packet_id)) {
                addList.add(pending.packet_id)
                pendingQueue.add(pending)
            }
        }

        processNextMessage()
    }

    /**
     * Only adds to the queue and does not call processNextMessage, so the new entries wait until
     * the next release or the next call that starts processing.
     */
    @Synchronized
    fun queueUnsentMessages(to: String) {

        Timber.i("Populating Queue with unsent Messages: $to")

        // Both branches queue the same way. The contact branch first requires a known contact or
        // MPOP jid.
        if (RecipientResolver.isPlainJid(to))
        {
            // Group
            // Get unsent
            val allMessage = messageRepository.getMessagesToResend(to)
            for (msg in allMessage) {
                // One entry per packet, as the queue holds them (its rows are gathered again by packet_id),
                // and none for the packet being sent now
                if (pendingQueue.none { it.packet_id == msg.packet_id } && !(processing && processingPacketId == msg.packet_id)) {
                    Timber.i("Adding to queue ${msg.packet_id} $to")
                    pendingQueue.add(msg)
                }
            }
        }
        else
        {
            // Contact

            val contact = contactRepository.findContactByJid(to)

            // contact?.jid is null both when there is no contact and when the contact has no jid;
            // either case returns unless the jid is an MPOP jid.
            if (contact?.jid == null && !mpopService.getMpopJids().contains(to)) {
                Timber.i("No contact or MPOP jid found for: $to")
                return
            }

            // Get unsent
            val allMessage = messageRepository.getMessagesToResend(to)
            for (msg in allMessage) {
                if (pendingQueue.none { it.packet_id == msg.packet_id } && !(processing && processingPacketId == msg.packet_id)) {
                    Timber.i("Adding to queue ${msg.packet_id} $to")
                    pendingQueue.add(msg)
                }
            }
        }
    }

    /**
     * Turns a send request into stored rows and queues one of them. A request whose packetId
     * matches a stored row reuses that packet_id; otherwise a new one is made.
     */
    fun OnSendRequest(event: BroadcastEvents.MessageContent) {

        // Message might already exist (resending)
        var message: Message2? = if (event.packetId != null) {
            messageRepository.findFirstByPacketId(event.packetId!!)
        } else {
            null
        }

        // If not, create a new packet id
        val packetId = if (message == null) {
            Message2.getNewPacketId()
        } else {
            message.packet_id
        }

        // Only the first entry of event.to is used as the destination.
        val destination = event.to.first()

        val existingEditTime = message?.editedTime
        // Only an edit that is newer than the stored edit, or one on a row that has no edit yet,
        // changes the existing rows. Any other request, including an older edit, goes to the else
        // branch and saves new rows under packetId. In both cases message ends up non-null and is
        // queued below, so an edit is sent again through the normal queue.
        if (message != null && event.isEdit()
            && (existingEditTime == null || ChatHelpers.isBefore(existingEditTime, event.edit.editedTime))
        ) {
            // P2P rows are found by packet id, and all other rows by their correlation id.
            if (message.isP2PMessage) {
                for (p2p in messageRepository.getAllByPacketId(message.packet_id)) {
                    messageRepository.editMessage(p2p, event.edit.editedTime, event.body)
                }
            } else {
                for (msg in messageRepository.getByCorrelationId(message.correlation_id)) {
                    messageRepository.editMessage(msg, event.edit.editedTime, event.body)
                }
            }

        } else {
            // Attachment?
            var attachment: Attachment? = null
            if (event.fileUri != null || event.attachmentFile != null) {
                val mime = event.mime
                val imagePath = event.localPath
                val key = event.keyInfo.key

                // Create Attachment Repository entity
                attachment = synchronized(attachmentRepository) {
                    Attachment().apply {
                        this.mime = mime
                        local_path = imagePath
                        this.key = key

                        attachmentRepository.attachmentDao.insert(this)
                    }
                }

                var bitmap: Bitmap? = null
                try {
                    // A thumbnail failure is only logged; the attachment is still saved and sent,
                    // without thumbnail data.
                    bitmap = fileService.getThumbnail(attachment)
                } catch (ex: Exception) {
                    Timber.e("Failed to generate thumbnail for outgoing velvator ${attachment.mime} message")
                }

                // When the event has no display name, the name is taken from the file URI.
                val name = event.displayName ?: AttachmentUtils.getFileName(event.fileUri)
                attachment.display_name = name

                attachment.sending_or_sent = false

                val file = File(attachment.local_path)
                val fileLength = file.length()
                var thumbnail: String? = null

                if (bitmap != null) {
                    thumbnail = AttachmentUtils.bitmapToBase64(bitmap)
                }

                // Built only to derive the stored fields: the base64 thumbnail is decoded back to
                // bytes, and the file length becomes the stored size.
                val attEx = AttachmentEx(event.to.first(), event.keyInfo.key, null, event.mime, fileLength, thumbnail, name)

                attachment.thumbnail_data = if (thumbnail != null) {
                    Base64.decode(attEx.thumbnail, Base64.DEFAULT)
                } else {
                    null
                }
                attachment.size = attEx.size.toInt()
                attachment.mime = event.mime
                attachment.display_name = name
                attachment.key = attEx.key

                attachmentRepository.updateAttachment(attachment)
            }

            if (event.isEdit()) {
                val edit = MessageSession()
                edit.editedTime = event.edit.editedTime
            }

            if (RecipientResolver.isPlainJid(destination)) {
                // Group
                val jids = mailerService.getGroupMemberJids(destination)

                // One row per member jid. All the rows share packetId as both packet_id and
                // correlation_id, so a single queue entry later gathers all of them.
                val q2Records = jids.map { memberJid ->
                    Message2().apply {
                        body = event.body
                        created_time = Date()
                        composed_time = Date()
                        packet_id = packetId
                        correlation_id = packetId
                        forwarded = event.forwarded
                        // Read again for each row; a non-numeric setting throws here, before the
                        // row is saved.
                        val burnDelay = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().applicationContext).getString("burn_settings", null)
                        burn_delay = burnDelay?.toInt() ?: -1
                        outgoing = true
                        group_event = event.groupEvent
                        related_jid = memberJid
                        channel_name = event.channelName
                        sender_name = event.senderName
                        sender = event.sender
                        icn_type = event.icnType
                        forwardCount = event.forwardCount
                        group_event = event.groupEventType
                        handle = JidHolder.getFullJid()
                        critical = event.critical

                        event.edit?.let {
                            editedTime = it.editedTime
                        }

                        event.threadId?.takeIf { it.isNotEmpty() }?.let {
                            thread_id = it
                        }
                        attachment?.let {
                            this@apply.attachment = it
                            attachment_id = it.id
                        }
                        group_jid = destination
                        val group = groupRepository.findGroupByJid(destination)
                        group?.let {
                            this@apply.setGroup(it)
                        }

                        messageRepository.saveMessage(this@apply)
                    }
                }

                // The last saved row stands for the packet. last() throws on an empty member list,
                // so at least one jid is required.
                message = q2Records.last()
            } else {
                val jids = mailerService.getGroupMemberJids(destination)

                // Rows are built for each jid returned for the destination, with the same fields
                // as in the group branch.
                val q2Records = jids.map { memberJid ->
                    Message2().apply {
                        body = event.body
                        created_time = Date()
                        composed_time = Date()
                        packet_id = packetId
                        correlation_id = packetId
                        forwarded = event.forwarded
                        val burnDelay = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().applicationContext).getString("burn_settings", null)
                        burn_delay = burnDelay?.toInt() ?: -1
                        outgoing = true
                        group_event = event.groupEvent
                        related_jid = memberJid
                        channel_name = event.channelName
                        sender_name = event.senderName
                        sender = event.sender
                        group_event = event.groupEventType
                        icn_type = event.icnType
                        forwardCount = event.forwardCount
                        handle = JidHolder.getFullJid()
                        critical = event.critical

                        event.edit?.let {
                            editedTime = it.editedTime
                        }

                        event.threadId?.takeIf { it.isNotEmpty() }?.let {
                            thread_id = it
                        }
                        attachment?.let {
                            this@apply.attachment = it
                            attachment_id = it.id
                        }
                        if (RecipientResolver.isPlainJid(destination)) {
                            group_jid = destination
                            val group = groupRepository.findGroupByJid(destination)
                            group?.let {
                                this@apply.setGroup(group)
                            }
                        }

                        messageRepository.saveMessage(this@apply)
                    }
                }

                message = q2Records.last()
            }
        }

        // Queue the message to be sent
        if (message != null) {
            val messageUpdated = BroadcastEvents.MessageUpdated(message)
            eventBusService.post(messageUpdated)
            pendingQueue.add(message)

            processNextMessage()
        }
    }
}
