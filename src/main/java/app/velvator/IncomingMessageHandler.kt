/*
 * Turns incoming XMPP chat stanzas into stored Message2 rows and broadcasts them to the rest of
 * the app. The entry points handleVelvatorMessage, handlePreKeyMessage and processPlainMessage
 * each get a per-message password. They either Olm-decrypt the key addressed to this device or
 * read that key in the clear, then use the companion decrypt to open the Base64 body. The plain
 * text then goes to processMessage, which builds, updates or de-duplicates the database record.
 * Copies of messages sent from this account's other devices (MPOP) are stored as outgoing rows,
 * one per recipient jid. Olm failures call sendSessionError, which is throttled per session id
 * through the shared errorSessionIds list.
 */
package app.velvator

import android.util.Base64
import app.attachments.DownloadAttachmentTask
import org.greenrobot.eventbus.EventBus as EventDispatcher
import app.calls.AttachmentRepository
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.chat.JidHolder
import app.chat.GroupSession as OutgoingMessageHandler
import app.chat2.ChatHelpers
import org.cryptonode.jncryptor.AES256JNCryptor as PasswordCipher
import app.events.BroadcastEvents
import app.events.EventBusService
import app.files.FileService
import app.messages.MessageRepository
import app.messaging.MessageSender
import app.messaging.MpopService
import app.messaging.OlmSessionRepositoryHolder
import app.messaging2.DatabaseHolder
import app.olm.OlmMessageUtils
import app.device.PreferenceService
import app.receipts.ReceiptDeleter
import app.receipts.ReceiptDeliveryLookup
import app.scope.AppIOScope
import app.util3.JidUtils
import app.xmpp.MessageExtensions
import app.xmpp.groupupdate.IncomingErrorHandler
import chat.ext.AddressesExtension
import chat.ext.ComposedExtension
import chat.ext.ForwardedExtension
import chat.ext.GroupChatExtension
import chat.ext.MessageSession
import chat.ext.MetaElement
import chat.ext.MpopExtension
import chat.ext.OlmSessionExtension
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.service.OlmService
import java.util.Date
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.address.packet.MultipleAddresses
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jxmpp.jid.impl.JidCreate
import org.json.JSONObject
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import timber.log.Timber

/**
 * The only mutable state the handler owns is errorSessionIds. Everything it reads or writes goes
 * through the injected repositories and services, or through the global EventBus used for MPOP
 * events.
 */
class IncomingMessageHandler(
    val olmService: OlmService,
    outgoingMessageHandler: OutgoingMessageHandler,
    private val mailerService: MessageSender,
    val olmSessionService: OlmSessionRepositoryHolder,
    internal val messageStore: MessageRepository,
    private val groupRepository: GroupRepository,
    private val eventBusService: EventBusService,
    internal val appIOScope: AppIOScope,
    internal val attachmentHandler: DatabaseHolder,
    internal val incomingErrorHandler: IncomingErrorHandler,
    private val fileService: FileService,
    private val deleteReceiptUseCase: ReceiptDeleter,
    private val getMessageDeliveryTimeUseCase: ReceiptDeliveryLookup,
    internal val preferenceService: PreferenceService,
    val mpopService: MpopService,
    internal val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    private val contactRepository: ContactRepository,
    private val rosterRepository: AttachmentRepository,
    internal val olmSessionRepository: OlmSessionRecordRepository,
    internal val olmAccountRepository: OlmAccountRecordRepository
) {

    /**
     * Session ids that already had an error stanza sent. sendSessionError adds to this list and
     * refuses to send again for any id already in it. processMessage removes an id once a message
     * carrying that session's olmsession extension has been processed, so a later break can be
     * reported again.
     */
    private val errorSessionIds = arrayListOf<String>()

    /**
     * decryptedKey is the decoded body text, not a key. If a stored row was found, the method
     * returns it, and its body and editedTime may have been changed in memory only, since this
     * method does not save them. Otherwise it returns the newly saved row. The result is null only
     * when the MPOP branch neither found nor stored anything, for example when the mpop extension
     * can't be read.
     */
    fun processMessage(decryptedKey: String, message: Message): Message2? {

        // Do we need to check here if this was a duplicated message?
        // The mpop extension marks it with the senders jid. So even if multiple devices are
        // logged on the same account we will have received these.
        //
        // NO CHECK at the moment.

        // Automatically send delivery receipt
        mailerService.sendDeliveryReceipts(message)

        // The delivery receipt above goes out for every stanza before any parsing, including
        // duplicates and messages that fail to store. existingMessage ends up holding the result
        // of the last lookup made, and that value decides both the return value and the final
        // event.
        var dbMessage: Message2? = null
        var existingMessage: Message2? = null
        // MPOP path. It is taken when the stanza has the mpop extension and its bare from-jid is
        // in mailerService's MPOP list. The resource is stripped first, so alice@host/phone is
        // compared as alice@host.
        if (MessageExtensions.hasMpopExtension(message) && mailerService.getMpopJids().contains(JidUtils.stripResource(message.from.toString()))) {

            Timber.i("Received an MPOP message. Need to wrangle it so it looks like we sent it")
            val mpopExtension = message.getExtension<MpopExtension>(
                "mpop",
                "urn:xmpp:saltspace"
            )

            if (mpopExtension != null) {
                // Store one for the original sender
                existingMessage =
                    messageStore.findByPacketAndRelated(message.stanzaId, MessageExtensions.getSenderJid(message))
                if (existingMessage == null) {
                    dbMessage = storeMpopMessage(message, decryptedKey, MessageExtensions.getSenderJid(message))
                } else {
                    updateExistingMessage(existingMessage!!, decryptedKey, message)
                }

                // Each recipient except this account's own jid is resolved to a contact, and one
                // row is stored per jid of that contact. A contact with two jids therefore gets
                // two rows with the same packet id. A recipient with no contact is skipped.
                // dbMessage and existingMessage are overwritten on every pass, so only the last
                // ones survive.
                mpopExtension.jids.forEach { recipient ->
                    // I want to store this as being sent to a recipient

                    // We need to map the jid to the contact. Then once we have the contact
                    // we will get all of that contacts jids and then store the message once for
                    // each jid
                    if (recipient != JidHolder.getMyJid()) {
                        val contact = contactRepository.findContactByJid(recipient)

                        contact?.jids?.forEach { contactJid ->
                            existingMessage =
                                messageStore.findByPacketAndRelated(message.stanzaId, contactJid)

                            if (existingMessage == null) {
                                dbMessage = storeMpopMessage(message, decryptedKey, contactJid)
                            } else {
                                updateExistingMessage(existingMessage!!, decryptedKey, message)
                            }
                        }
                    }
                }
            }

        } else {
            // Normal path. A fresh incoming row is filled from the stanza's extensions, and
            // nothing is written until the duplicate check further down.
            dbMessage = Message2()
            val composedExtension =
                message.getExtension<ComposedExtension>(
                    "composed",
                    "urn:xmpp:saltim:created"
                )
            val composedTime =
                composedExtension?.composedTime ?: Date() // if composed time not set, use now
            dbMessage!!.composed_time = composedTime

            dbMessage!!.created_time = Date()
            dbMessage!!.related_jid = JidUtils.stripResource(message.from.toString())
            dbMessage!!.outgoing = false

            // The group chat correlation id is used when present. Otherwise the stanza id is used,
            // so a 1-to-1 message correlates by its own packet id.
            dbMessage!!.correlation_id = GroupChatExtension.getCorrelationId(message) ?: message.stanzaId
            dbMessage!!.packet_id = message.stanzaId
            // Sticker markers are removed wherever they appear, so "!sticker!cat" becomes "cat".
            // storeMpopMessage and updateExistingMessage strip the same markers, so all three
            // places must change together.
            dbMessage!!.body = decryptedKey.replace("!sticker!", "").replace("!sticker¡", "")
            // -1 means no burn timer. Only a positive burnTime replaces it: 30 gives 30, while 0
            // or -5 leave -1.
            dbMessage!!.burn_delay = -1
            dbMessage!!.group_event = false

            // If not edited. Set the delivered time as now.
            if (!dbMessage!!.edited) {
                dbMessage!!.delivered_time = Date()
                dbMessage!!.sent_time = Date()
            }

            // No guarantee that the stamp extension will be present
            val delayInformation: DelayInformation? = MessageExtensions.getDelayInformation(message)
            // A delay stamp (XEP-0203) overrides the sent time set just above. A message fetched
            // after being offline therefore keeps its original stamp, not its arrival time.
            if (delayInformation != null) {
                dbMessage!!.sent_time = delayInformation.stamp
            }

            val burnExtension = MessageExtensions.getBurnExtension(message)
            if (burnExtension != null) {
                val delay = burnExtension.burnTime
                if (delay > 0)
                    dbMessage!!.burn_delay = delay
            }

            val forwardedExtension: ForwardedExtension? = message.getExtension<ForwardedExtension>(
                "forwarded",
                "urn:xmpp:saltim:forwarded"
            )
            // A forwarded message keeps the original sender, sender name and channel from the
            // extension rather than the stanza's from-jid.
            if (forwardedExtension != null) {
                dbMessage!!.forwarded = true
                dbMessage!!.sender = forwardedExtension.sender
                dbMessage!!.sender_name = forwardedExtension.senderName
                dbMessage!!.channel_name = forwardedExtension.channelName
            }

            // If in thread, add it
            dbMessage!!.thread_id = message.thread

            // Save group message info if actually a group message
            val groupChatExtension: GroupChatExtension? = MessageExtensions.getGroupChatExtension(message)
            if (groupChatExtension != null) {
                // group_jid is kept even when no local group matches. The group object is attached
                // only when the repository finds one.
                dbMessage!!.group_jid = groupChatExtension.groupJid
                val group = groupRepository.findGroupByJid(dbMessage!!.group_jid)
                if (group != null) {
                    dbMessage!!.setGroup(group)
                }
            }

            // Message meta
            val metaExtension: MetaElement? = MessageExtensions.getMetaExtension(message)
            if (metaExtension != null) {
                dbMessage!!.handle = metaExtension.handle
                dbMessage!!.critical = metaExtension.critical
            }

            // Message edit meta
            val messageEditExt: MessageSession? = MessageExtensions.getMessageEditExtension(message)
            if (messageEditExt != null) {
                dbMessage!!.editedTime = messageEditExt.editedTime
            }

            // Check if mentioned
            if (decryptedKey.contains(JidHolder.getMyJid(), false)) {
                dbMessage!!.unreadMention = true
            }


            // Before saving check to see whether it's an update and replace it if required...
            existingMessage = messageStore.findByPacketAndRelated(dbMessage!!.packet_id, dbMessage!!.related_jid)

            if (existingMessage != null) {
                // A stored row without an edit time gets its creation time formatted as an ISO
                // date, to serve as a baseline. A row created at 10:00 and never edited then
                // counts as edited at 10:00.
                if (existingMessage!!.editedTime == null || existingMessage!!.editedTime!!.isEmpty()) {
                    existingMessage!!.editedTime = ChatHelpers.formatIsoDate(existingMessage!!.createdTime)
                }

                // This branch runs only if the stored row still has no edit time after that
                // backfill and the incoming message does have one.
                if ((existingMessage!!.editedTime == null || existingMessage!!.editedTime!!.isEmpty()) &&
                    dbMessage!!.editedTime != null && !dbMessage!!.editedTime!!.isEmpty()
                ) {
                    existingMessage!!.body = dbMessage!!.body
                    existingMessage!!.editedTime = dbMessage!!.editedTime
                    return existingMessage
                } else if (ChatHelpers.isBefore(existingMessage!!.editedTime, dbMessage!!.editedTime)) {
                    existingMessage!!.body = dbMessage!!.body
                    existingMessage!!.editedTime = dbMessage!!.editedTime
                    return existingMessage
                } else {
                    // No newer edit: a repeated delivery leaves the stored row as it is.
                }
            } else {
                // On the normal path, only a message not seen before is saved by this method.
                messageStore.saveMessage(dbMessage!!)
            }

        }


        // Successfully received a message. Let's remove that session
        // from the error set, allowing a future error message to be sent
        // (if the session is broken again in future)
        val olmSessionExt: OlmSessionExtension? = message.getExtension<OlmSessionExtension>(
            "olmsession",
            "urn:xmpp:saltim:olmsession"
        )
        if (olmSessionExt != null) {
            val sessionId = olmSessionExt.sessionId
            // remove returns false whenever the id was never listed, which is the usual case. The
            // only effect is the log line.
            if (errorSessionIds.remove(sessionId)) {
                Timber.i("Removed $sessionId from set as we've received a normal message from them")
            } else {
                Timber.i("Failed to remove $sessionId from error session IDs")
            }
        }

        // Any lookup hit is announced as an MpopMessageEvent keyed on the stored row's
        // related_jid. This includes a plain 1-to-1 repeat without a newer edit.
        if (existingMessage != null) {
            EventDispatcher.getDefault()
                .post(BroadcastEvents.MpopMessageEvent(existingMessage!!.related_jid, existingMessage!!))
            return existingMessage
        }
        return dbMessage
    }

    /**
     * Builds the outgoing row for one recipient jid from an MPOP copy, saves it and posts an
     * MpopMessageEvent for that jid. The result is never null despite the nullable type. Unlike
     * the incoming path, this row has outgoing = true, related_jid set to the recipient, no
     * mention flag, and delivered_time null until a matching receipt is found.
     */
    private fun storeMpopMessage(
        message: Message,
        decryptedKey: String,
        otherDeviceJid: String
    ): Message2? {
        // Okay. We want to store this message as if we sent it

        var dbMessage: Message2? = Message2()
        dbMessage!!.created_time =
            Date()

        val composedExtension = message.getExtension<ComposedExtension>(
            "composed",
            "urn:xmpp:saltim:created"
        )
        val composedTime =
            composedExtension?.composedTime ?: Date() // if composed time not set, use now
        dbMessage!!.composed_time = composedTime
        dbMessage!!.correlation_id = GroupChatExtension.getCorrelationId(message) ?: message.stanzaId
        dbMessage!!.packet_id = message.stanzaId

        dbMessage!!.body = decryptedKey.replace("!sticker!", "").replace("!sticker¡", "")
        dbMessage!!.burn_delay = -1
        dbMessage!!.thread_id = message.thread
        dbMessage!!.delivered_time = null
        dbMessage!!.group_event = false

        // No guarantee that the stamp extension will be present
        dbMessage!!.sent_time = Date()
        val delayInformation: DelayInformation? = MessageExtensions.getDelayInformation(message)
        if (delayInformation != null) {
            dbMessage!!.sent_time = delayInformation.stamp
        }

        val burnExtension = MessageExtensions.getBurnExtension(message)
        if (burnExtension != null) {
            val delay = burnExtension.burnTime
            if (delay > 0)
                dbMessage!!.burn_delay = delay
        }

        val forwardedExtension: ForwardedExtension? = message.getExtension<ForwardedExtension>(
            "forwarded",
            "urn:xmpp:saltim:forwarded"
        )
        if (forwardedExtension != null) {
            dbMessage!!.forwarded = true
            dbMessage!!.sender = forwardedExtension.sender
            dbMessage!!.sender_name = forwardedExtension.senderName
            dbMessage!!.channel_name = forwardedExtension.channelName
        }

        // Save group message info if actually a group message
        val groupChatExtension: GroupChatExtension? = MessageExtensions.getGroupChatExtension(message)
        if (groupChatExtension != null) {
            dbMessage!!.group_jid = groupChatExtension.groupJid
            val group = groupRepository.findGroupByJid(dbMessage!!.group_jid)
            if (group != null)
                dbMessage!!.setGroup(group)
        }

        // Message meta
        val metaExtension: MetaElement? = MessageExtensions.getMetaExtension(message)
        if (metaExtension != null) {
            dbMessage!!.handle = metaExtension.handle
        }

        // Message edit meta
        val messageEditExt: MessageSession? = MessageExtensions.getMessageEditExtension(message)
        if (messageEditExt != null) {
            dbMessage!!.editedTime = messageEditExt.editedTime
        }

        Timber.i("Received MPOP message for recipient: $otherDeviceJid")
        // The row is attributed to the recipient, so it appears in that conversation as something
        // this account sent.
        dbMessage!!.related_jid = otherDeviceJid
        dbMessage!!.outgoing = true

        // MPOP. If we're doing a critical message here, then check whether we have receipts for those
        // and store them as delivered
        if (MessageExtensions.hasMetaExtension(message)) {
            val metaExt = MessageExtensions.getMetaExtension(message)
            if (metaExt != null) {
                dbMessage!!.critical = metaExt.critical

                // Do we have a receipt for this already?
                // I.e. have we received a 1-to-1 receipt from the contact we created this message for?
                val deliveredTime = getMessageDeliveryTimeUseCase.getDeliveredTime(metaExt.correlationId)
                if (deliveredTime != null) {
                    dbMessage!!.delivered_time = deliveredTime

                    // Then delete that receipt
                    deleteReceiptUseCase.deleteReceipt(metaExt.correlationId)
                }
            }
        }

        // Saved before the event is posted, so listeners that query the store find the row.
        messageStore.saveMessage(dbMessage)

        // Post the event now...
        EventDispatcher.getDefault().post(BroadcastEvents.MpopMessageEvent(otherDeviceJid, dbMessage))
        return dbMessage
    }

    // Decrypts a pre-key message with the given session and stores the result
    fun handlePreKeyMessage(
        message: Message,
        address: AddressesExtension.VelvatorAddress,
        session: OlmSession
    ) {
        // The address key is wrapped. extractPayload pulls the Olm ciphertext out of it, and the
        // UTF-8 text of that ciphertext replaces mCipherText; it becomes null if extraction fails.
        val olmEncryptedKey = address.key
        val olmMessage = OlmMessage()
        olmMessage.mCipherText = olmEncryptedKey
        val cipherBytes = OlmMessageUtils.extractPayload(olmMessage)
        olmMessage.mCipherText = if (cipherBytes != null) String(cipherBytes, Charsets.UTF_8) else null
        // Type 0 is Olm's pre-key message type, the one that carries session setup, which
        // decryptPreKey expects.
        olmMessage.mType = 0L
        val decryptedKey = olmSessionService.sessionRepository.decryptPreKey(session, olmMessage)
        // This is called before the null check, so a failed decryption still sends an error
        // carrying this session's id. A success stores the session and drops the one-time keys it
        // used.
        handleDecryptionResult(message, session, decryptedKey)

        if (decryptedKey != null) {
            // decrypt message body
            val decodedBytes =
                org.jivesoftware.smack.util.stringencoder.Base64.decode(message.body)
            // The Olm plaintext is the password for the body. The Base64 body is decoded,
            // decrypted with it, and the result replaces every body on the stanza before
            // processMessage reads it.
            val data = decrypt(decryptedKey, decodedBytes)
            if (data != null) {
                MessageExtensions.removeAllBodies(message)
                message.body = String(data, Charsets.UTF_8)
                val dbMessage = processMessage(message.body, message)
                if (dbMessage != null) {
                    // An edit updates the stored row through editMessage and posts MessageUpdated,
                    // with no received event. An attachment is decrypted with the same password
                    // before dispatch, so listeners already see it attached.
                    if (message.hasExtension("messageEdit", "jabber:client")) {
                        // This is an edit message. Update the original message...
                        val body = dbMessage.body
                        val time = dbMessage.editedTime

                        val msg = messageStore.findByPacketAndRelated(dbMessage.packet_id, dbMessage.related_jid)

                        if (msg != null) {
                            messageStore.editMessage(msg, time, body)
                            eventBusService.post(BroadcastEvents.MessageUpdated(dbMessage))
                        }
                    } else if (message.hasExtension("attachment-ex", "urn:xmpp:saltspace")) {
                        handleAttachment(dbMessage, decryptedKey, message)
                        dispatchMessage(message, dbMessage)
                    } else {
                        dispatchMessage(message, dbMessage)
                    }
                }
            }
        }
    }

    // Decrypts a velvator message addressed to this device
    internal fun handleVelvatorMessage(
        message: Message,
        extension: AddressesExtension,
        preKeyMessage: Boolean) {

        Timber.i("Handling regular velvator message")
        // findOwnAddress picks the address entry meant for this device. Without one there is no
        // key to decrypt, so the stanza is dropped after logging.
        var preKeyAddress = extension.findOwnAddress()
        if (preKeyAddress == null) {
            Timber.e("No address stanza found that was intended for me. Cannot continue")
            return
        }


        Timber.i("Decrypt Velvator message. isPreKey: $preKeyMessage")
        val olmEncryptedKey = preKeyAddress.key
        val senderJid = MessageExtensions.getSenderJid(message)
        val olmMessage = OlmMessage()
        olmMessage.mCipherText = olmEncryptedKey
        val cipherBytes = OlmMessageUtils.extractPayload(olmMessage)
        olmMessage.mCipherText = if (cipherBytes != null) String(cipherBytes, Charsets.UTF_8) else null
        // 0 marks a pre-key message and 1 a normal one, matching Olm's message types.
        olmMessage.mType = if (preKeyMessage) 0L else 1L
        val sessionRepository = olmSessionService.sessionRepository
        // The session is chosen by the sender jid from MessageExtensions. A null pair means the
        // key could not be opened.
        val pair = sessionRepository.decrypt(sessionRepository.getSessionByJid(senderJid), olmMessage)

        // The error carries a null session id. Null is never added to errorSessionIds, so these
        // errors are sent on every failure without throttling.
        if (pair == null) {
            // We do not have a session for this user. We will need to prompt the sender to create
            // a session with me. Send an error...
            sendSessionError(MessageExtensions.getSenderJid(message), null)
        }

        // For a pre-key message, the sender's session from olmService is handed to
        // handleDecryptionResult. It is stored on success, or its id is sent in an error on
        // failure. Nothing happens if olmService has no session.
        if (preKeyMessage) {
            val olmSession = olmService.getOlmSession(MessageExtensions.getSenderJid(message))
            if (olmSession != null) {
                handleDecryptionResult(message, olmSession, pair)
            }
        }

        if (pair != null) {
            Timber.i("Successfully decrypted velvator key")
            // decrypt message body
            val decodedBytes =
                org.jivesoftware.smack.util.stringencoder.Base64.decode(message.body)
            val data = decrypt(pair, decodedBytes)
            if (data != null) {
                Timber.i("Successfully decrypted velvator message")
                MessageExtensions.removeAllBodies(message)
                message.body = String(data, Charsets.UTF_8)
                // processMessage saves new rows, so this lookup finds a row for new and repeated
                // messages alike. The edit branch below needs an incoming editedTime plus a stored
                // row with no edit time or an older one.
                var dbMessage = processMessage(message.body, message)
                val existingMessage = dbMessage?.let {
                    messageStore.findByPacketAndRelated(
                        message.stanzaId,
                        it.related_jid
                    )
                }

                if (existingMessage != null && dbMessage != null && dbMessage!!.editedTime != null) {
                    // Cannot just rely on them being flagged edited or not
                    if (existingMessage.editedTime == null || ChatHelpers.isBefore(
                            existingMessage.editedTime,
                            dbMessage!!.editedTime
                        )
                    ) {

                        // This is an edit message.
                        // Update the original sent message...
                        existingMessage.body = dbMessage!!.body

                        val body = dbMessage!!.body
                        val time = dbMessage!!.editedTime

                        // The row is looked up again by the stored packet id and jid and written
                        // through editMessage. MessageUpdated carries the stored object with its
                        // new body.
                        val msg =
                            messageStore.findByPacketAndRelated(existingMessage!!.packet_id, existingMessage.related_jid)

                        if (msg != null) {
                            messageStore.editMessage(msg, time, body)
                            eventBusService.post(BroadcastEvents.MessageUpdated(existingMessage))
                        }
                    }

                } else {
                    // Handle the attachment AFTER the session has been handled.
                    if (message.hasExtension(
                            "attachment-ex",
                            "urn:xmpp:saltspace"
                        )
                    ) {
                        if (dbMessage != null) {
                            handleAttachment(dbMessage, pair, message)
                            dispatchMessage(message, dbMessage)
                        }
                    } else {
                        if (dbMessage != null) {
                            dispatchMessage(message, dbMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a message that needs no Olm session: a group action, whose body is plain text, or a
     * velvator message whose key for this device came in the clear.
     */
    fun processPlainMessage(message: Message) {
        // An address entry for this device means its key came in the clear and is used directly as
        // the body password, with no Olm step. Without one, the body is taken as plain text.
        val ownAddress = message.getExtension<AddressesExtension>("addresses", "http://jabber.org/protocol/address")
            ?.findOwnAddress()
        val body = if (ownAddress == null) {
            message.body
        } else {
            decrypt(ownAddress.key, org.jivesoftware.smack.util.stringencoder.Base64.decode(message.body))
                ?.let { String(it, Charsets.UTF_8) }
        }
        // A missing body or a failed decryption both end here, and the stanza is dropped.
        if (body == null) {
            Timber.e("Failed to read plain message: %s", message.stanzaId)
            return
        }
        val dbMessage = processMessage(body, message) ?: return
        // processMessage has already saved a new row, so this flag only persists because of the
        // second save below.
        if (MessageExtensions.hasGActionExtension(message)) {
            dbMessage.group_event = true
        }
        messageStore.saveMessage(dbMessage)
        dispatchMessage(message, dbMessage)
    }

    /**
     * Applies the same newer-edit rule as processMessage, but takes the edit time from the
     * stanza's edit extension and saves at once. A stored edit at 10:00 with an incoming one at
     * 10:05 replaces the body. Without an incoming edit time the first branch can't run, and the
     * outcome rests on ChatHelpers.isBefore.
     */
    private fun updateExistingMessage(
        existingMessage: Message2,
        decryptedKey: String,
        message: Message
    ) {
        if (existingMessage!!.editedTime == null || existingMessage!!.editedTime!!.isEmpty()) {
            existingMessage!!.editedTime = ChatHelpers.formatIsoDate(existingMessage!!.createdTime)
        }

        val messageEditExtension = MessageExtensions.getMessageEditExtension(message)
        val editedTime = messageEditExtension?.editedTime

        // Only save if not set or if a newer message..
        if ((existingMessage!!.editedTime == null || existingMessage!!.editedTime!!.isEmpty()) &&
            (editedTime != null && !editedTime.isEmpty())
        ) {
            existingMessage!!.body =
                decryptedKey.replace("!sticker!", "").replace("!sticker¡", "")
            existingMessage!!.editedTime = editedTime
            messageStore.saveMessage(existingMessage)
        } else if (ChatHelpers.isBefore(existingMessage!!.editedTime, editedTime)) {
            existingMessage!!.body =
                decryptedKey.replace("!sticker!", "").replace("!sticker¡", "")
            existingMessage!!.editedTime = editedTime
            messageStore.saveMessage(existingMessage)
        }
    }

    // Handle the decryption result. If it was not successful, send an error...
    private fun handleDecryptionResult(
        message: Message,
        session: OlmSession,
        decryptedMessage: String?
    ) {
        // On failure an error is sent that names the session, so it is throttled by
        // errorSessionIds. On success the sender's session is stored and the one-time keys it
        // consumed are removed from this account, so they are not offered again.
        if (decryptedMessage == null) {
            Timber.e("Decrypted message is null. Sending error to: " + MessageExtensions.getSenderJid(message))
            sendSessionError(MessageExtensions.getSenderJid(message), session.sessionIdentifier())
        } else {
            Timber.i("Message decrypted successfully. Storing new session with: " + MessageExtensions.getSenderJid(message))
            olmSessionRepository.addSession(MessageExtensions.getSenderJid(message), session)

            // Remove the one-time keys used by this session
            val account = olmAccountRepository.getMyAccount()
            if (account != null) {
                account.removeOneTimeKeys(session)
            }
        }
    }

    internal fun sendSessionError(jid: String, sessionId: String?) {
        // At most one error per listed session id is sent until processMessage clears that id.
        // contains is checked before add, so an id is never listed twice.
        if (errorSessionIds.contains(sessionId)) {
            Timber.v("We're already sent an error for session: $sessionId. We will not send another")
            return
        }

        Timber.v("Sending an error for session: $sessionId")
        if (sessionId != null)
            errorSessionIds.add(sessionId)

        // JidCreate.from throws on a malformed jid, and that exception is not caught here.
        val message = Message(JidCreate.from(jid), Message.Type.chat)
        val b: ByteArray = "?OLM:E".toByteArray(Charsets.UTF_8)
        val ivBytes: ByteArray = ByteArray(0)
        // The body is the fixed marker text followed by the bytes of ivBytes, joined into one
        // array and decoded as UTF-8.
        val b3 = ByteArray(b.size + ivBytes.size)
        System.arraycopy(b, 0, b3, 0, b.size)
        System.arraycopy(ivBytes, 0, b3, b.size, ivBytes.size)
        message.body =
            String(b3, Charsets.UTF_8)
        // An empty MultipleAddresses extension is attached before the stanza goes out through
        // mailerService.
        message.addExtension(MultipleAddresses())
        mailerService.sendStanza(message)
    }

    private fun dispatchMessage(message: Message, dbMessage: Message2) {
        // This MPOP test uses the sender jid from MessageExtensions and mpopService's list, while
        // processMessage uses the bare from-jid and mailerService's list. The event jid string is
        // the recipients joined with ", ", for example "a@h, b@h", or null if the extension can't
        // be read.
        if (MessageExtensions.hasMpopExtension(message) && mpopService.getMpopJids()
                .contains(MessageExtensions.getSenderJid(message))
        ) {

            val mpopExtension = message.getExtension<MpopExtension>(
                "mpop",
                "urn:xmpp:saltspace"
            )
            eventBusService.post(
                BroadcastEvents.MpopMessageEvent(
                    mpopExtension?.jids?.joinToString(),
                    dbMessage
                )
            )
        } else {
            eventBusService.post(BroadcastEvents.MessageReceivedEvent(dbMessage))
        }
    }

    private fun handleAttachment(
        dbMessage: Message2,
        ivDecrypted: String,
        message: Message
    ) {
        val attachmentEx = message.getExtension<AttachmentEx>(
            "attachment-ex",
            "urn:xmpp:saltspace"
        )

        if (attachmentEx != null) {
            // The extension's payload is encrypted with the same password as the body. Once
            // decrypted, it is a JSON object.
            val attachData = attachmentEx.base64DecodedJsonString
            val decryptedAttachmentEx = decrypt(ivDecrypted, attachData)

            if (decryptedAttachmentEx != null) {
                val json = String(decryptedAttachmentEx, Charsets.UTF_8)
                // getString throws when key, url, type, size or thumbnail is missing, and nothing
                // catches that here. filename is optional, and optString gives an empty string
                // when it is absent.
                val obj = JSONObject(json)

                val xmppJid = SaltIMApplication.AppHelper.getXmppJid()

                val attachmentEx = AttachmentEx(
                    xmppJid,
                    obj.getString("key"),
                    obj.getString("url"),
                    obj.getString("type"),
                    obj.getInt("size").toLong(),
                    obj.getString("thumbnail"),
                    obj.optString("filename")
                )

                // The stanza's extension is swapped for the decrypted one, which carries this
                // account's XMPP jid, so later readers of the stanza see plain fields.
                message.overrideExtension(attachmentEx)

                val thumb: ByteArray? = if (attachmentEx.thumbnail != null)
                    Base64.decode(attachmentEx.thumbnail, Base64.DEFAULT)
                else null

                // size was widened to Long when read and is narrowed back to Int for the
                // repository.
                dbMessage.attachment = rosterRepository.createAttachment(
                    attachmentEx.type,
                    thumb,
                    attachmentEx.url,
                    attachmentEx.key,
                    attachmentEx.size.toInt(),
                    null,
                    attachmentEx.filename
                )
                // The download task receives the same dbMessage object with its attachment already
                // set. The message is saved right after the task starts.
                DownloadAttachmentTask(
                    dbMessage,
                    fileService,
                    preferenceService,
                    messageStore
                ).execute()
                messageStore.saveMessage(dbMessage)
            }
        }
    }

    companion object {

        /**
         * Password-based AES-256 decryption using JNCryptor's data format. Any exception is logged
         * and turned into null, which every caller treats as unreadable.
         */
        fun decrypt(password: String, encrypted: ByteArray?): ByteArray? {
            var bytes: ByteArray? = null
            try {
                bytes = PasswordCipher().decryptData(encrypted, password.toCharArray())
            } catch (ex: Exception) {
                Timber.e("Failed to decrypt message: $ex")
            }
            return bytes
        }
    }
}
