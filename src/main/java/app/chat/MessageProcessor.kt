/*
 * Handles incoming XMPP message stanzas and resends queued outgoing messages for an Olm-encrypted
 * chat client. As a Smack filter, accept picks alert or broadcast-burn stanzas and Olm-bodied chat
 * messages; as a listener, processStanza either creates, updates or cancels BroadcastMessage
 * records, or decrypts the Olm body and hands the plaintext stanza to packetProcessor. Olm
 * decryption runs under the companion's processingLock, and sessions are created, replaced or
 * reused per bare JID through the session repository. Resending is started by pubsub events seen
 * in accept, by PreKeysPushedEvent and by SendPacketEvent through EventBus. It ends either in a
 * multicast, MPOP-style send, a per-contact encrypted send, or a MessageContent event for other
 * code to act on.
 */
package app.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import app.attachments.DownloadBroadcastAttachmentTask
import app.broadcast.BroadcastMessageService
import app.calls.AttachmentRepository
import app.calls.BroadcastRepository
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.profile.AppConfig as XmppConfig
import org.jxmpp.jid.impl.JidCreate
import app.events.BroadcastEvents
import app.events.PreKeysPushedEvent
import app.events.SendPacketEvent
import app.files.FileService
import app.icn.IcnUtils
import app.velvator.OutgoingVelvatorHandler
import app.messages.MessageRepository
import app.messaging.MessageEncryptor
import app.messaging.MessageSender
import app.messaging.ComplianceEncryptionService
import app.messaging.OlmEncryptor
import app.groupchat.RecipientResolver
import app.messaging.MpopService
import app.olm.OlmMessageUtils
import prefs.PreferenceStore
import app.scope.AppIOScope
import app.chat.MessageHandler as DatabaseTables
import app.device.PreferenceService
import app.util3.JidUtils
import app.xmpp.MessageExtensions
import chat.ext.BurnExtension
import chat.ext.CapAlertElement
import chat.ext.AddressesExtension
import chat.ext.ComplianceExtension
import chat.ext.ComposedExtension
import chat.ext.ForwardedExtension
import chat.ext.MessageMarkerExtension
import chat.ext.RequestExtension
import chat.ext.OlmSessionExtension
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.greendao.query.QueryBuilder
import org.joda.time.DateTime
import org.joda.time.Instant
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.json.JSONException
import org.json.JSONObject
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmException
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import timber.log.Timber

/**
 * Collaborators come in through the constructor; mpopService is a plain parameter and is not kept
 * as a property, while the rest are read by the methods below.
 */
class MessageProcessor(val context: Context,
                       val fileService: FileService,
                       val preferenceService: PreferenceService,
                       val outgoingMessageEncrypter: MessageEncryptor,
                       val mailerService: MessageSender,
                       val packetProcessor: DatabaseTables,
                       val autoDeleteFilter: AutoDeleteFilter,
                       val messageRepository: MessageRepository,
                       val appIOScope: AppIOScope,
                       mpopService: MpopService,
                       val outgoingVelvatorHandler: OutgoingVelvatorHandler,
                       val contactRepository: ContactRepository,
                       val attachmentRepository: AttachmentRepository,
                       val chatMessageRepository: BroadcastRepository,
                       val sessionRecordRepository: OlmSessionRecordRepository,
                       val accountRecordRepository: OlmAccountRecordRepository,
                       val groupRepository: GroupRepository,
                       val broadcastMessageService: BroadcastMessageService)
    : StanzaListener, StanzaFilter {

    /**
     * State here is shared by every MessageProcessor instance, not kept per instance: the
     * error-reply timestamps and the decryption lock.
     */
    companion object {
        /**
         * Maps a bare JID to the epoch millis at which sendErrorIfDue last sent that JID an error
         * reply; it is written only when an error is actually sent.
         */
        val lastErrorSentTimes = HashMap<String, Long>()
        /**
         * processStanza holds this lock across Olm decryption and handling, so session lookup,
         * replacement and one-time-key removal happen for one message at a time.
         */
        val processingLock = ReentrantLock()
        /**
         * Keeps the sender JID unchanged only when it has a local part and a domain part and no
         * resource; every other shape goes through stripResource. Example: "alice@host/phone" has
         * a resource and becomes "alice@host", while "alice@host" is returned as is.
         */
        fun bareJidOf(message: Message): String {
            var bareJid = message.from.toString()
            val hasLocalPart = JidUtils.getLocalPart(bareJid).isNotEmpty()
            val hasDomainPart = JidUtils.getDomainPart(bareJid).isNotEmpty()
            val hasResourcePart = JidUtils.getResourcePart(bareJid).isNotEmpty()
            if (!(hasLocalPart && hasDomainPart && !hasResourcePart)) {
                bareJid = JidUtils.stripResource(bareJid)
            }
            return bareJid
        }
        /**
         * Builds an inbound Olm session from a pre-key message's cipher text against our account.
         * If initialisation throws, the native session is released before the exception is
         * rethrown, so callers never receive a half-built session; decryptOlmMessage catches only
         * OlmException from here.
         */
        fun createInboundSession(message: Message, olmMessage: OlmMessage, account: OlmAccount): OlmSession {
            val session = OlmSession()
            try {
                session.initInboundSession(account, olmMessage.mCipherText)
            } catch (initEx: Exception) {
                session.releaseSession()
                throw initEx
            }
            Timber.v("[MSG-TRACK] OLM: Successfully init'd inbound session with: ${message.from}")
            return session
        }
        /**
         * Turns an attachment extension into a database Attachment marked as not sending. The
         * record is only built here; callers insert it. The thumbnail is Base64-decoded, and the
         * Long size is narrowed with toInt, so sizes above Int.MAX_VALUE wrap.
         */
        fun AttachmentEx.toAttachmentRecord(): Attachment {
            val attachment = Attachment()
            attachment.setSending_or_sent(false)
            attachment.setThumbnail_data(Base64.decode(thumbnail, Base64.DEFAULT))
            attachment.setDisplay_name(filename)
            attachment.size = (size.toInt())
            attachment.url = (url)
            attachment.mime = (type)
            attachment.key = (key)
            return attachment
        }
    }

    var hasPendingWork: Boolean = false

    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Sends the peer a chat stanza whose body is the "?OLM:E" marker and that carries the sender's
     * olmsession extension. It is reached only through sendErrorIfDue, which limits how often it
     * runs.
     */
    fun sendErrorMessage(jid: String, sessionExtension: OlmSessionExtension) {
        val charset = Charsets.UTF_8
        val oem = "?OLM:E".toByteArray(charset)
        val dest = ByteArray(0 + oem.size)
        System.arraycopy(oem, 0, dest, 0, oem.size)
        System.arraycopy(ByteArray(0), 0, dest, oem.size, 0)
        // dest holds exactly the marker's bytes, so the body is the marker text itself.
        val str = String(dest, charset)
        val errorMessage = Message(JidCreate.from(jid), Message.Type.chat)
        errorMessage.body = str
        errorMessage.addExtension(sessionExtension)
        mailerService.sendStanza(errorMessage)
    }
    /**
     * Filter for the listener: true admits the stanza to processStanza. The checks run in order,
     * so group-action stanzas and those before the auto-delete cut-off are refused even when they
     * carry an alert. The pubsub block only has side effects and never decides the result.
     */
    override fun accept(stanza: Stanza): Boolean {
        if (stanza is Message) {
            val message = MessageExtensions.hasGActionExtension(stanza)
            if (message) {
                return false
            } else if (autoDeleteFilter.isBeforeCutoff((stanza))) {
                Timber.i("Dropping message as it was sent before our auto-delete cut-off: " +
                        "delay extension: ${MessageExtensions.getDelayInformation(stanza)}")
                return false
            }
            // Alerts are admitted ahead of the addresses check, so an alert that also carries an
            // addresses extension is still accepted.
            if (stanza.hasExtension("alert", "http://www.incident.com/cap/1.0")) {
                return true
            } else if (MessageExtensions.hasAddressesExtension(stanza)) {
                return false
            } else stanza.getExtension("http://jabber.org/protocol/pubsub#event")?.let {
                Timber.v("[PUB-SUB] Got pubsub event in msgProc -> ${stanza.toXML()}")
                val delayInformation: DelayInformation? = stanza.getExtension("delay", "urn:xmpp:delay") as DelayInformation?
                val awaitingResendJids = HashSet<String>()
                // Stored entries have the form "<jid>::<suffix>"; only the part before the first
                // "::" is used as the JID.
                val awaitingOtkJids = PrefsHelper.getStringSet("awaiting_otk_jids")
                if (awaitingOtkJids != null && awaitingOtkJids.isNotEmpty()) {
                    Collections.synchronizedSet(awaitingOtkJids).forEach {
                        awaitingResendJids.add(it.split("::")[0])
                    }
                }
                // With no delay stamp the event is live, so every matching JID is resent to at
                // once.
                if (delayInformation == null) {
                    if (awaitingResendJids.isNotEmpty()) {
                        awaitingResendJids.forEach {
                            Timber.v("[PUB-SUB] ${it.replaceFirst("@", "_at_")}")
                            if (stanza.toXML().toString().contains(it.replaceFirst("@", "_at_"))) {
                                PrefsHelper.removeAwaitingOtkJid(it)
                                // The resend target puts the "_at_" form in the local part at the
                                // service domain. Example: "bob@host" becomes "bob_at_host@"
                                // followed by XmppConfig.getServiceName().
                                sendNextUnsentMessage(it.replaceFirst("@", "_at_") + "@${XmppConfig.getServiceName()}")
                            }
                        }
                    }
                } else {
                    // A delayed, offline-delivered event triggers a resend only when
                    // PrefsHelper.isAwaitingOtkExpired accepts the event's stamp for that JID.
                    // Without that check, an old event could fire a resend for a wait that began
                    // after it.
                    if (awaitingResendJids.isNotEmpty()) {
                        awaitingResendJids.forEach { payload ->
                            Timber.v("[PUB-SUB] ${payload.replaceFirst("@", "_at_")}")
                            if (stanza.toXML().toString().contains(payload.replaceFirst("@", "_at_"))) {
                                if (PrefsHelper.isAwaitingOtkExpired(payload.replaceFirst("_at_", "@"), delayInformation.stamp.time)) {
                                    Timber.v("[PUB-SUB] pubsub event stamped after our last attempt. attempting resend to: $payload")
                                    PrefsHelper.removeAwaitingOtkJid(payload)
                                    sendNextUnsentMessage(payload.replaceFirst("@", "_at_") + "@${XmppConfig.getServiceName()}")
                                }
                            }
                        }
                    }
                }
            }
            (stanza.getExtension("burn", "urn:xmpp:saltim:burn") as BurnExtension?)?.let {
                if (it.burnType == "broadcast") {
                    return true
                }
            }
            // Bodies that OlmMessageUtils marks as error messages, such as the ones
            // sendErrorMessage produces, are never processed.
            if (stanza.body != null && OlmMessageUtils.isErrorMessage((stanza.body))) {
                return false
            } else if (stanza.type == Message.Type.error) {
                if (OlmMessageUtils.isOlmMessage(stanza.body)) {
                    Timber.v("Received an error message %s", stanza.toXML())
                }
                return false
            } else if (stanza.to?.toString() == JidHolder.instance.jidUser) {
                return false
            } else if (OlmMessageUtils.isOlmMessage(stanza.body)) {
                return (true) 
            }
        }
        return false
    }
    /**
     * Returns the plaintext, or null when Olm fails. The header is stripped to get the cipher
     * text, and classify picks pre-key (type 0) or regular (type 1). Then one of three cases runs:
     * no stored session, so an inbound one is created; a pre-key that does not match the stored
     * session, so the old record is deleted and a new one created; otherwise the stored session
     * decrypts. New sessions are persisted only through storeDecryptedSession.
     */
    fun decryptOlmMessage(message: Message, body: String, sessionExtension: OlmSessionExtension): String? {
        val stanzaId = message.stanzaId
        val bareJid = bareJidOf(message)
        val olmMessage = OlmMessage()
        val charset = Charsets.UTF_8
        // stripHeader's result is forced with !!, so a body whose header cannot be stripped ends
        // in a NullPointerException rather than a null return.
        olmMessage.mCipherText = String(OlmMessageUtils.stripHeader(body.toByteArray(charset))!!, charset)
        // 0 and 1 follow the Olm library's pre-key and normal message type values that the
        // session's decrypt expects.
        if (OlmMessageUtils.classify(body.toByteArray(charset)) == OlmMessageUtils.MessageType.MSG_PREKEY_DATA) {
            Timber.i("[MSG-TRACK][$stanzaId] message is a PreKey Message")
            olmMessage.mType = 0L
        } else {
            Timber.i("[MSG-TRACK][$stanzaId] message is a regular message")
            olmMessage.mType = 1L
        }
        // With no account, session stays null, decrypt is handed null and nothing is stored.
        val account = accountRecordRepository.getMyAccount()
        val sessToStore = sessionRecordRepository
        val sessionRecord = sessToStore.getSessionByJid(bareJid)
        var decryptedMessage: String?
        if (sessionRecord == null) {
            Timber.i("[MSG-TRACK][$stanzaId] No current session. Initialising a new one to decrypt the message")
            try {
                val session = if (account != null) createInboundSession(message, olmMessage, account) else null
                decryptedMessage = sessToStore.decrypt(session, olmMessage)
                if (account != null && session != null) {
                    storeDecryptedSession(bareJid, sessionExtension, decryptedMessage, account, session)
                }
            } catch (e: OlmException) {
                Timber.e("[MSG-TRACK][$stanzaId] Failed to handle olm message from $bareJid")
                return null
            }
        } else {
            // A pre-key message that the stored session does not match means the sender started a
            // new session, so the stored one is replaced; a matching pre-key goes to the last
            // branch like a regular message.
            if (olmMessage.mType == 0L && !sessionRecord.matchesInboundSession(olmMessage.mCipherText) ) {
                // Loads the persisted record, which is deleted directly through the DAO before the
                // new session is built.
                val sessionRecord = sessToStore.loadByJid(bareJid)
                if (sessionRecord != null) {
                    DatabaseManager.getOlmSessionRecordDao().delete(sessionRecord)
                    Timber.v("[MSG-TRACK][$stanzaId]Incoming message did not match our session. Deleted session for: ${sessionRecord.jid}")
                }
                try {
                    Timber.v("[MSG-TRACK][$stanzaId]Creating new session for: $bareJid")
                    val session = if (account != null) createInboundSession(message, olmMessage, account) else null
                    decryptedMessage = sessToStore.decrypt(session, olmMessage)
                    if (account != null && session != null) {
                        storeDecryptedSession(bareJid, sessionExtension, decryptedMessage, account, session)
                    }
                } catch (e: OlmException) {
                    Timber.e("[MSG-TRACK][$stanzaId] Failed to handle message. $e from: $bareJid")
                    return null
                }
            } else {
                // The existing session is reused and nothing is stored, so no one-time key is
                // removed on this path.
                Timber.i("[MSG-TRACK][$stanzaId] Decrypting regular message")
                decryptedMessage = sessToStore.decrypt(sessionRecord, olmMessage)
            }
        }
        return decryptedMessage
    }
    /**
     * Replaces every body with the plaintext. If the stanza carries an attachment-ex extension,
     * its JSON is decrypted through decryptOlmMessage and the extension is overridden with a
     * rebuilt AttachmentEx. The stanza then goes to packetProcessor and delivery receipts are
     * sent. If the attachment step fails, a throttled error goes to the sender, but processing
     * still continues with the original extension left on the stanza.
     */
    fun handleDecryptedMessage(message: Message, bareJid: String, sessionExtension: OlmSessionExtension, decryptedMessage: String) {
        for (bodyExtension in message.bodies) {
            message.removeBody(bodyExtension)
        }
        message.setBody(decryptedMessage)
        if (message.hasExtension("attachment-ex", "urn:xmpp:saltspace")) {
            Timber.i("[MSG-TRACK][${message.stanzaId}] decrypted message contains attachment")
            val encryptedAttachmentEx = message.getExtension("attachment-ex", "urn:xmpp:saltspace") as AttachmentEx?
            try {
                val encryptedJson = encryptedAttachmentEx!!.jsonString
                // By now the body's decryption has stored or reused a session for the sender, so
                // this second call normally takes the existing-session branch.
                val decryptedAttachmentEx = decryptOlmMessage(message, encryptedJson, sessionExtension)
                // A null result is turned into JSONException so that one catch covers both failed
                // decryption and malformed JSON.
                val attachmentJson = JSONObject(decryptedAttachmentEx ?: throw JSONException("Attachment payload could not be decrypted"))
                val key = attachmentJson.getString("key")
                val url = attachmentJson.getString("url")
                val size = attachmentJson.getInt("size")
                val type = attachmentJson.getString("type")
                val thumbnail = attachmentJson.getString("thumbnail")
                var filename: String? = null
                // filename is optional; key, url, size, type and thumbnail are required, and a
                // missing one throws JSONException through getString or getInt.
                if (attachmentJson.has("filename")) filename = attachmentJson.getString("filename")
                // The first argument is our own XMPP JID from SaltIMApplication.AppHelper, not the
                // sender's.
                val attachmentEx = AttachmentEx(SaltIMApplication.AppHelper.getXmppJid(), key, url, type, size.toLong(), thumbnail, filename)
                message.overrideExtension(attachmentEx)
            } catch (e: JSONException) {
                Timber.e("[MSG-TRACK][${message.stanzaId}] Failed to handle decrypted message. Requesting error to: $bareJid" +
                        "error: $e")
                sendErrorIfDue(bareJid, sessionExtension)
            }
        }
        // Reached on both the success and the failed-attachment path, so the message is stored and
        // acknowledged either way.
        packetProcessor.processStanza(message)
        mailerService.sendDeliveryReceipts(message)
        Timber.i("[MSG-TRACK][${message.stanzaId}] Finished processing: ${message.stanzaId} - Succesful")
    }
    /**
     * Overwrites the broadcast's fields from the stanza and its alert; used both for new records
     * and for updating existing ones. createdAt is the delay stamp when present, else the current
     * time. Severity is matched case-insensitively: "warning" gives 1, "Alert" gives 2, anything
     * else 0.
     */
    fun populateBroadcastRecord(message: Message, alertElement: CapAlertElement, broadcast: BroadcastMessage) {
        broadcast.setFrom(message.getFrom().toString())
        val alert = alertElement.alert
        broadcast.groupJid = (alert.channel)
        broadcast.packetId = (message.stanzaId)
        val dI = message.getExtension("delay", "urn:xmpp:delay") as DelayInformation?
        dI?.let { Timber.d("AC -> Created... delay info? %s", it.stamp) }
        broadcast.createdAt = (dI?.stamp ?: Date())
        broadcast.correlationId = (alert.identifier)
        val info: AlertInfo = alert.info
        broadcast.headline = (info.headline)
        broadcast.description = (info.description)
        broadcast.sender_name = (info.senderName)
        broadcast.sender = (alert.sender)
        broadcast.outgoing = (false)
        run {
            broadcast.severity = when (info.severity.uppercase(Locale.getDefault())) {
                "WARNING" -> 1
                "ALERT" -> 2
                else -> 0
            }
        }
        // isCancel is tested before isUpdate, so an element reporting both is typed "Cancel".
        broadcast.type = when {
            alertElement.isCancel() -> "Cancel"
            alertElement.isUpdate() -> "Update"
            else -> "Alert" }
    }
    /**
     * Resends queued outgoing messages to one JID. It returns early when the contact lacks the
     * messages capability, when the queue is empty, or when a row for this JID is already being
     * encoded. Otherwise it hands the whole queue to a coroutine and returns at once. A JID with
     * no contact is still looked up in the database.
     */
    fun sendNextUnsentMessage(jid: String) {
        Timber.d("Sending next unsent message to: %s", jid)
        val contactRepository = contactRepository
        val contact = contactRepository.findContactByJid(jid)
        val unsentMessageQueue: List<Message2>
        if (contact == null) {
            Timber.v("Cannot send next unsent message. Failed to load contact for jid: ${jid}. Will search DB as contact may not be in our roster")
            unsentMessageQueue = messageRepository.getMessagesToResend(jid)
        } else {
            if (contact.hasMessagesCapability()) {
                // The queue is looked up by the contact's stored jid, while the in-flight check
                // below uses the jid argument.
                unsentMessageQueue = messageRepository.getMessagesToResend(contact.jid)
            } else {
                return
            }
        }
        if (unsentMessageQueue.isEmpty()) {
            Timber.v("No unsent messages for: %s", jid)
            return
        }
        // Counts outgoing rows for this JID that have an encoding time but no sent or delivered
        // time, which marks a send still in progress; updateEncodingTime below is what sets that
        // mark.
        val builder = messageRepository.messageDao.queryBuilder()
        builder.where(MessageDao.Properties.Related_jid.eq(jid))
        builder.where(MessageDao.Properties.Outgoing.eq(true))
        builder.where(MessageDao.Properties.Delivered_time.isNull())
        builder.where(MessageDao.Properties.Sent_time.isNull())
        builder.where(MessageDao.Properties.Encoding_time.isNotNull())
        val count = builder.count()
        if (count > 0) {
            Timber.v(">>>>>>>>>> We're already encoding a message for this recipient. Not continuing")
            return
        }
        // Everything from here runs on appIOScope, so callers, including EventBus handlers, do not
        // wait for the sends.
        appIOScope.launch {
            unsentMessageQueue.forEach { message ->
                if (message.packet_id == null) {
                    message.packet_id = (Message2.getNewPacketId())
                    message.update()
                    Timber.i("Message has no packet id, assigning it one: %s", message.packet_id)
                } else {
                    Timber.v("Message has a packetId already: %s", message.packet_id)
                }
                // Each message is reset one at a time, just before it is sent.
                messageRepository.resetMessages(listOf(message))
                if (message.attachment == null) {
                    val recipientContact = contactRepository.findContactByJid(message.related_jid)
                    val packetId = message.packet_id
                    // One random key encrypts the body once, and that key is Olm-encrypted per
                    // recipient into an AddressesExtension on a stanza to the "multicast." host.
                    // The row's packet_id becomes the multicast stanza id, and correlation_id
                    // takes it only when empty. The row is saved before sending.
                    if (preferenceService.isMPopEnabled()) {
                        // Multicast send: the body is encrypted once and the key is wrapped for every recipient
                        val mailer = mailerService
                        val olmEncryptor = mailer.olmEncryptor
                        val messageKey = AttachmentUtils.generateKey()
                        val multicastMessage = Message(JidCreate.from("multicast." + XmppConfig.getXmppHost()))
                        multicastMessage.type = Message.Type.chat
                        multicastMessage.body = OlmEncryptor.encryptWithPassword(message.body, messageKey)
                        message.packet_id = multicastMessage.stanzaId
                        if (message.correlation_id == null) {
                            message.correlation_id = multicastMessage.stanzaId
                        }
                        Timber.i("[PACKET_TRACE] [Mailer Service] Saving Message with: %s", multicastMessage.stanzaId)
                        mailer.messageStore.saveMessage(message)
                        val recipientResolver = mailer.groupChatService
                        // When isPlainJid holds, one key entry is added for each JID from
                        // getRecipients, and the address list is those recipients followed by our
                        // own MPOP JIDs.
                        if (RecipientResolver.isPlainJid(message.related_jid)) {
                            val keysExtension = AddressesExtension()
                            for (memberJid in recipientResolver.getRecipients(message.related_jid)) {
                                keysExtension.add(memberJid, olmEncryptor.encryptForJid(messageKey, memberJid))
                            }
                            multicastMessage.addExtension(keysExtension)
                            val recipientJids = recipientResolver.getRecipients(message.related_jid)
                            val ownDeviceJids = mailer.getMpopJids()
                            if (mailer.isMpopEnabled()) {
                                MessageExtensions.addAddressesExtension(multicastMessage, (recipientJids + ownDeviceJids.toSet()).toList())
                            }
                        } else {
                            // Otherwise the key is wrapped for related_jid alone, and the address
                            // list is getUnsyncedRelatedJids for the correlation id plus our own
                            // MPOP JIDs.
                            val keysExtension = AddressesExtension()
                            keysExtension.add(message.related_jid, olmEncryptor.encryptForJid(messageKey, message.related_jid))
                            multicastMessage.addExtension(keysExtension)
                            val ownDeviceJids = mailer.getMpopJids()
                            if (mailer.isMpopEnabled()) {
                                MessageExtensions.addAddressesExtension(multicastMessage, mailer.getUnsyncedRelatedJids(message.correlation_id) + ownDeviceJids.toSet())
                            }
                        }
                        val mailerPreferences = mailer.preferenceService
                        val burnSetting = PreferenceStore.getString("burn_settings", null)
                        // A burn extension is added only when the stored setting parses to a
                        // positive number. Example: "30" adds a burn time of 30, while a missing
                        // setting gives -1 and adds nothing. A value that is not a number throws
                        // NumberFormatException.
                        if ((if (burnSetting == null) -1 else burnSetting.toInt()) > 0) {
                            val storedBurnSetting = PreferenceManager.getDefaultSharedPreferences(
                                SaltIMApplication.AppHelper.getInstance().applicationContext).getString("burn_settings", null)
                            var burnTime = -1
                            if (storedBurnSetting != null) {
                                burnTime = storedBurnSetting.toInt()
                            }
                            MessageExtensions.addBurnExtension(multicastMessage, burnTime)
                        }
                        if (message.composed_time != null) {
                            multicastMessage.addExtension(ComposedExtension(message.composed_time))
                        }
                        // With compliance enabled, the message key is also RSA-encrypted with the
                        // stored compliance key, and a SHA-256 prefix of that key is sent
                        // alongside it.
                        if (mailerPreferences.isComplianceEnabled()) {
                            val complianceKey = mailerPreferences.getString("compliance_key", "")
                            val encryptedKey = ComplianceEncryptionService.encryptRsa(messageKey, complianceKey)
                            val keyHash = ComplianceEncryptionService.sha256Prefix(complianceKey)
                            multicastMessage.addExtension(ComplianceExtension(encryptedKey, keyHash))
                        }
                        multicastMessage.addExtension(MessageMarkerExtension())
                        if (IcnUtils.isIcnMessage(message)) {
                            // The forward count falls back to "1" when the row has none.
                            val forwardCount = if (message.forwardCount != null) message.forwardCount.toString() else "1"
                            multicastMessage.addExtension(RequestExtension(message.icn_type, forwardCount))
                        }
                        MessageExtensions.addMetaExtension(multicastMessage, message.correlation_id, mailerPreferences.getMyHandle(), message.critical)
                        if (message.editedTime != null) {
                            MessageExtensions.addEditedTimeExtension(message.editedTime, multicastMessage)
                        }
                        // Marks the row as being encoded before the send, which is what the count
                        // check at the top of this method looks for.
                        MessageSender.updateEncodingTime(message)
                        mailer.sendOutgoingMessage(multicastMessage)
                        // Ends this message's iteration so the per-contact encrypted send below is
                        // skipped.
                        return@forEach
                    }
                    // Without MPOP, a plain chat stanza is built for the contact's JID, or
                    // related_jid when there is no contact. It takes the packet id as its stanza
                    // id and is encrypted per recipient; a null result from the encrypter means
                    // nothing is sent.
                    val unencryptedMessage = Message(JidCreate.from(if (recipientContact != null) recipientContact.jid else message.related_jid), Message.Type.chat)
                    unencryptedMessage.body = message.body
                    unencryptedMessage.stanzaId = message.packet_id
                    if (message.forwarded) {
                        val handle = JidHolder.getFullJid()
                        val deviceId = preferenceService.getDeviceId()
                        val groupName = message.channel_name
                        val forwardExtension = ForwardedExtension(handle, deviceId, groupName)
                        unencryptedMessage.addExtension(forwardExtension)
                    }
                    val group = groupRepository.findGroupByJid(message.group_jid)
                    val gUID = group?.jid
                    // packetId is not null here because a missing id was assigned at the top of
                    // the loop.
                    val encryptedMessage = outgoingMessageEncrypter.encryptMessage(unencryptedMessage, packetId!!, gUID)
                    if (encryptedMessage != null) {
                        mailerService.sendOutgoingMessage(encryptedMessage)
                    }
                } else {
                    // Rows with an attachment are not sent here. After a 500 ms pause, if the row
                    // is still not marked sent, a MessageContent event carries the recipient,
                    // body, row id, forwarded flag and mime type to whatever sends attachments.
                    val referenceID = message.id
                    var type: String? = null
                    if (message.attachment != null) {
                        type = message.attachment?.mime
                    }
                    val details = ArrayList<String>()
                    details.add(jid)
                    val msg = message.body
                    val forward = message.forwarded
                    try {
                        Thread.sleep(500L)
                        if (messageRepository.findByRowId(message.id)?.isSent?.not() == true) {
                            EventBus.getDefault().post(
                                BroadcastEvents.MessageContent(
                                    details,
                                    msg,
                                    referenceID,
                                    forward,
                                    type
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Timber.i("Caught exception trying to sleep thread")
                    }
                }
            }
        }
    }
    /**
     * Limits error replies to one per bare JID every 10 seconds. Example: an error at t=0 is sent
     * and recorded; at t=4 s the delta 4000 ms is under 10000, so nothing is sent and the record
     * stays at 0; at t=12 s one is sent and 12 s is recorded.
     */
    fun sendErrorIfDue(bareJid: String, sessionExtension: OlmSessionExtension) {
        if (lastErrorSentTimes.containsKey(bareJid)) {
            val lastErrorTime = lastErrorSentTimes[bareJid]
            lastErrorTime?.let {
                val lastTime = DateTime(Instant(it))
                val delta: Long = DateTime().millis - lastTime.millis
                if (delta < TimeUnit.SECONDS.toMillis(10)) {
                    Timber.w("[MSG-TRACK] Not sending error to: $bareJid as it has been less than 10 seconds since we sent the last one. Delta: ${delta}ms")
                } else {
                    Timber.w("[MSG-TRACK] Sending error to: $bareJid as it has been greater than 10 seconds since we sent the last one. Delta: ${delta}ms")
                    lastErrorSentTimes[bareJid] = DateTime().millis
                    sendErrorMessage(bareJid, sessionExtension)
                }
            }
        } else {
            Timber.w("[MSG-TRACK] Sending error to: $bareJid as we haven't sent them an error yet")
            lastErrorSentTimes[bareJid] = DateTime().millis
            sendErrorMessage(bareJid, sessionExtension)
        }
    }
    /**
     * Converts and inserts the attachment, starts its download and links it to the broadcast. The
     * attachment id is read after the insert, and the broadcast itself is not saved here; the
     * caller updates it.
     */
    fun saveAttachment(broadcast: BroadcastMessage, encryptedAttachmentEx: AttachmentEx) {
        val attachment = encryptedAttachmentEx.toAttachmentRecord()
        attachmentRepository.insertAttachment(attachment)
        DownloadBroadcastAttachmentTask(fileService, attachment, context).execute()
        broadcast.attachment_id = (attachment.id)
    }
    /**
     * Persists a newly created inbound session only when it actually produced plaintext. A null
     * plaintext sends a throttled error instead and the session is not stored. Once a session is
     * stored, the one-time key it consumed is removed from our account.
     */
    fun storeDecryptedSession(bareJid: String, sessionExtension: OlmSessionExtension, decryptedMessage: String?, account: OlmAccount, session: OlmSession) {
        if (decryptedMessage == null) {
            Timber.e("[MSG-TRACK] Decrypted message is null. Requesting error to: %s", bareJid)
            sendErrorIfDue(bareJid, sessionExtension)
        } else {
            sessionRecordRepository.addSession(bareJid, session)
            Timber.i("[MSG-TRACK] Removing one time key from: $bareJid")
            account.removeOneTimeKeys(session)
        }
    }

    /** A message went out: the next one of the velvator queue may follow. */
    @Subscribe
    fun onEvent(event: BroadcastEvents.SendNext) = outgoingVelvatorHandler.processNextMessage()

    /**
     * Only logs, and only when MPOP is on or the recipient is missing; no send is started from
     * this event.
     */
    @Subscribe
    fun onEvent(event: BroadcastEvents.MessageSent) {
        if (preferenceService.isMPopEnabled()) {
            Timber.i("Message_sent to:" + event.recipientJid + " with stanza id: " + event.stanzaId)
        } else if (event.recipientJid.isNullOrEmpty()) {
            Timber.v("No recipient jid to send next message to")
        }
    }
    /**
     * Listener entry for stanzas accept admitted. Alert and broadcast-burn stanzas take the
     * broadcast branch; bodies starting with "?OLM", compared case-sensitively, take the
     * decryption branch; anything else is ignored.
     */
    override fun processStanza(stanza: Stanza) {
        Timber.i("[MSG-TRACK][${stanza.stanzaId}] MessageProcessor Received stanza")
        val message = stanza as Message
        val burnExtension = stanza.getExtension("burn", "urn:xmpp:saltim:burn") as BurnExtension?
        val isCapCriticalMessage = stanza.hasExtension("alert", "http://www.incident.com/cap/1.0")
        val isBroadcastMessage = burnExtension != null && burnExtension.burnType == "broadcast"
        if (isCapCriticalMessage || isBroadcastMessage) {
            Timber.v("Processing incoming broadcast message")
            // An offline-delivered stanza, marked by its delay extension, posts ResetUnsentTimer.
            val hasPendingDelivery = message.hasExtension("delay", "urn:xmpp:delay")
            if (hasPendingDelivery) {
                Timber.v(">>>>>>>>>> We received an offline message. Reset unsent stanza timer!")
                EventBus.getDefault().post(BroadcastEvents.ResetUnsentTimer())
            }
            // A broadcast-burn stanza without an alert element reaches no branch below, so nothing
            // is stored for it.
            val alertElement = message.getExtension("alert", "http://www.incident.com/cap/1.0") as CapAlertElement?
            if (alertElement != null) {
                // Cancel removes every broadcast sharing the alert identifier, together with their
                // attachment rows and local files. The file-delete result is only logged, and a
                // single BroadcastDeletedEvent is posted, carrying the first record.
                if (alertElement.isCancel()) {
                    val correlationId = alertElement.alert.identifier
                    val broadcastsToCancel: List<BroadcastMessage> = chatMessageRepository.findByCorrelationId(correlationId)
                    if (broadcastsToCancel.isNotEmpty()) {
                        val attachmentsToCancel: MutableList<Attachment> = ArrayList<Attachment>()
                        val attachmentOperations = chatMessageRepository.attachmentRepository
                        for (broadcast in broadcastsToCancel) {
                            if (broadcast.attachment_id != null) {
                                val attachment: Attachment? = attachmentOperations.loadAttachment(broadcast.attachment_id)
                                if (attachment != null) attachmentsToCancel.add(attachment)
                            }
                        }
                        for (attachment in attachmentsToCancel) {
                            if (attachment.local_path != null) {
                                val attachmentFile = File(attachment.local_path)
                                val isDeleted = attachmentFile.delete()
                                Timber.v("File (${attachmentFile.absolutePath} ) was deleted?: $isDeleted)")
                            }
                        }
                        // Attachments are deleted before the broadcasts that point at them.
                        attachmentOperations.attachmentDao.deleteInTx(attachmentsToCancel)
                        chatMessageRepository.broadcastDao.deleteInTx(broadcastsToCancel)
                        EventBus.getDefault().post(BroadcastEvents.BroadcastDeletedEvent(broadcastsToCancel[0]))
                    }
                } else if (alertElement.isUpdate()) {
                    val correlationId: String = alertElement.alert.identifier
                    val broadcastsToUpdate: List<BroadcastMessage> = chatMessageRepository.findByCorrelationId(correlationId)
                    if (broadcastsToUpdate.isNotEmpty()) {
                        for (broadcast in broadcastsToUpdate) {
                            populateBroadcastRecord(message, alertElement, broadcast)
                            val encryptedAttachmentEx = message.getExtension("attachment-ex", "urn:xmpp:saltspace") as AttachmentEx?
                            if (encryptedAttachmentEx != null) {
                                // The attachment is decrypted with the channel key of the
                                // broadcast's groupJid. The extension's wrapper tags are then
                                // stripped so that AttachmentEx receives only the inner content.
                                val decryptedAttachmentEx = ChannelKeyManager.decrypt(broadcast.groupJid, Base64.decode(encryptedAttachmentEx.jsonString, Base64.DEFAULT))
                                        .replace("""<attachment-ex xmlns='urn:xmpp:saltspace'>""", "")
                                        .replace("""</attachment-ex>""", "")
                                val attachmentEx = AttachmentEx(decryptedAttachmentEx)
                                if (broadcast.hasAttachment()) {
                                    val attachment: Attachment? = attachmentRepository.loadAttachment(broadcast.attachment_id)
                                    // The stored attachment is replaced only when the URL changed.
                                    // Only the old row is deleted here; its file is left as is.
                                    if (attachment != null && attachment.url != attachmentEx.url) {
                                        Timber.d("Broadcast update: New attachment")
                                        DatabaseManager.getAttachmentDao().delete(attachment)
                                        saveAttachment(broadcast, attachmentEx)
                                    }
                                } else {
                                    saveAttachment(broadcast, attachmentEx)
                                }
                            } else {
                                // An update without an attachment unlinks and deletes the one
                                // stored, and a failed delete is only logged.
                                if (broadcast.attachment_id != null) {
                                    Timber.d("Broadcast update: Removing attachment")
                                    try {
                                        attachmentRepository.attachmentDao.deleteByKey(broadcast.attachment_id)
                                    } catch (e: Exception) {
                                        Timber.e("Attachment delete error: $e")
                                    }
                                    broadcast.attachment_id = null
                                }
                            }
                            // Saved after the attachment id is settled, then refreshed and marked
                            // delivered for each record.
                            chatMessageRepository.broadcastDao.update(broadcast)
                            EventBus.getDefault().post(BroadcastEvents.BroadcastRefreshEvent(broadcast))
                            BroadcastHelper.markDelivered(broadcast)
                        }
                    }
                } else {
                    // A new alert is stored only when populateBroadcastRecord produced a non-empty
                    // headline; an empty headline drops the stanza.
                    val broadcast = BroadcastMessage()
                    populateBroadcastRecord(message, alertElement, broadcast)
                    if (broadcast.headline != null && broadcast.headline.isNotEmpty()) {
                        val encryptedAttachmentEx = message.getExtension("attachment-ex", "urn:xmpp:saltspace") as AttachmentEx?
                        if (encryptedAttachmentEx != null) {
                            val decryptedAttachmentEx = ChannelKeyManager.decrypt(broadcast.groupJid, Base64.decode(encryptedAttachmentEx.jsonString, Base64.DEFAULT))
                                    .replace("""<attachment-ex xmlns='urn:xmpp:saltspace'>""", "")
                                    .replace("""</attachment-ex>""", "")
                            val attachmentEx = AttachmentEx(decryptedAttachmentEx)
                            // The attachment is inserted before its id is copied, and its download
                            // starts before the broadcast row is saved.
                            val attachment = attachmentEx.toAttachmentRecord()
                            attachmentRepository.insertAttachment(attachment)
                            broadcast.attachment_id = (attachment.id)
                            val attachmentDownloader = DownloadBroadcastAttachmentTask(fileService, attachment, context)
                            attachmentDownloader.execute()
                        }
                        // A broadcast whose sender matches our own handle is stored already read.
                        if (preferenceService.getMyHandle() == message.getFrom()?.toString()) {
                            broadcast.readAt = (Date())
                        }
                        // insertOrReplace lets a repeated alert overwrite the stored record
                        // instead of failing.
                        chatMessageRepository.broadcastDao.insertOrReplace(broadcast)
                        BroadcastHelper.markDelivered(broadcast)
                        EventBus.getDefault().post(BroadcastEvents.BroadcastRefreshEvent(broadcast))
                        // On the main thread, where an open channel's screen adds it to the list it shows
                        Handler(Looper.getMainLooper()).post { EventBus.getDefault().post(BroadcastEvents.BroadcastAddedEvent(broadcast)) }
                    } else {
                        Timber.i("We've received a broadcast with no headline. " +
                                "Decryption has likely failed. Dropping message with packetId: %s",
                                broadcast.packetId)
                    }
                }
            }
        } else if (stanza.body.startsWith("?OLM", false)) {
            val bareJid = bareJidOf(stanza)
            val stanzaId = stanza.stanzaId
            Timber.i("[MSG-TRACK] Started processing OLM Message: $stanzaId"  )
            val hasPendingDelivery = stanza.hasExtension("delay", "urn:xmpp:delay")
            if (hasPendingDelivery) {
                Timber.i("[MSG-TRACK][$stanzaId] message contains a Delay extension")
                EventBus.getDefault().post(BroadcastEvents.ResetUnsentTimer())
            }
            // The olmsession extension is forced with !! below, so an Olm stanza without it throws
            // inside the try, and the finally still releases the lock.
            val sessionExtension = stanza.getExtension("olmsession", "urn:xmpp:saltim:olmsession") as OlmSessionExtension?
            processingLock.lock()
            // The lock covers both decryption and handleDecryptedMessage, including
            // packetProcessor and the delivery receipts, so Olm messages are handled one at a time
            // across all instances.
            try {
                val decryptedMessage = decryptOlmMessage(stanza, stanza.body, sessionExtension!!)
                if (decryptedMessage != null) {
                    Timber.i("[MSG-TRACK][$stanzaId] Successfully decrypted")
                    handleDecryptedMessage(stanza, bareJid, sessionExtension, decryptedMessage)
                } else {
                    Timber.e("[MSG-TRACK][$stanzaId] Failed to decrypt message. Requesting error to: $bareJid")
                    sendErrorIfDue(bareJid, sessionExtension)
                    Timber.i("[MSG-TRACK] Finished processing: $stanzaId - Failed")
                }
            } finally {
                processingLock.unlock()
            }
        }
    }

    /**
     * Runs on an EventBus background thread after a key for a recipient arrives. It looks up the
     * stored message by packet id, then the row for the event's JID, and resets it for sending
     * again. Events with a null JID or packet id are logged and ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: SendPacketEvent) {
        if (event.jid == null) {
            Timber.e("OLM: Received OlmPreKeyReceived event for null jid")
            return
        }
        val eventPacketId = event.packetId
        if (eventPacketId == null) {
            Timber.e("OLM: Received OlmPreKeyReceived event for null packetID")
            return
        }
        Timber.v("OLM: attempting to send message now that we have a prekey")
        val storedMessage = messageRepository.findFirstByPacketId(eventPacketId)
        if (storedMessage != null) {
            // The key is the event's recipient's: a group's packet has a copy for each member
            val jid = event.jid
            val packetId = storedMessage.packet_id
            // The first lookup only proves the packet exists; this one picks the row of the JID
            // the key was for.
            val row = messageRepository.findByPacketAndRelated(packetId, jid)
            if (row == null) {
                Timber.e("Failed to load message with packetID: " + packetId + ". Recipient: " + jid)
            } else {
                // With MPOP, every undelivered and unread outgoing row for this JID and packet id
                // is reset and handed to the velvator queue. Otherwise a single row is reset and
                // re-posted.
                if (preferenceService.isMPopEnabled()) {
                    val messagePacketID = row.packet_id
                    val messageDao = messageRepository.messageDao
                    val builder: QueryBuilder<Message2> = messageDao.queryBuilder()
                    builder.where(MessageDao.Properties.Related_jid.eq(jid))
                    builder.where(MessageDao.Properties.Outgoing.eq(true))
                    builder.where(MessageDao.Properties.Packet_id.eq(messagePacketID))
                    builder.where(MessageDao.Properties.Delivered_time.isNull())
                    builder.where(MessageDao.Properties.Read_time.isNull())
                    // nor again once it is acked, nor one that another send has handed on and is not acked yet
                    builder.where(MessageDao.Properties.Sent_time.isNull(), MessageDao.Properties.Encoding_time.isNull())
                    // Every matching row is reset before queuing, so the velvator queue sees them
                    // as unsent.
                    val rows: List<Message2> = builder.list()
                    messageRepository.resetMessages(rows)
                    outgoingVelvatorHandler.queueUnsentMessages(jid)
                    // The queue moves once the message's recipient has a session: a key for one of
                    // our own jids alone only queues it, so the recipient's key is not fetched twice.
                    if (sessionRecordRepository.getSessionByJid(jid) != null) outgoingVelvatorHandler.processNextMessage()
                } else {
                    // Without MPOP, only this row is reset, and MessageContent is posted with more
                    // fields than the attachment path in sendNextUnsentMessage uses: icn type,
                    // group event and forward count.
                    messageRepository.resetMessages(listOf(row))
                    val referenceID = row.id
                    val details = ArrayList<String>()
                    details.add(jid)
                    val msg = row.body
                    var type: String? = null
                    if (row.attachment != null) {
                        type = row.attachment?.mime
                    }
                    val groupEvent = row.group_event
                    val iconType = row.icn_type
                    val count = row.forwardCount
                    val forward = row.forwarded
                    EventBus.getDefault().post(
                        BroadcastEvents.MessageContent(
                            details,
                            msg,
                            referenceID,
                            forward,
                            type,
                            iconType,
                            groupEvent,
                            count
                        )
                    )
                }
            }
        } else {
            Timber.e("Failed to load message with packetID: " + eventPacketId + ".")
        }
    }

    /**
     * Starts a resend only for a known contact with the messages capability; unlike
     * sendNextUnsentMessage's own fallback, a JID missing from the contacts is skipped. A null
     * event JID throws at the !!.
     */
    @Subscribe
    fun onEvent(event: PreKeysPushedEvent) {
        val contactRepository = contactRepository
        val contact = contactRepository.findContactByJid(event.jid)
        if (contact != null) {
            if (contact.hasMessagesCapability()) {
                sendNextUnsentMessage(event.jid!!)
            }
        }
    }
}
