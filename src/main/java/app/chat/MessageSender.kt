/*
 * Turns EventBus requests into outgoing chat messages, read receipts, composing notices and
 * broadcasts, with each handler running on an EventBus background or async thread. A send request
 * first becomes a list of stored Message2 rows, either reused by correlation id or newly created
 * per recipient. Each row is then edited, saved through the injected app.messaging.MessageSender,
 * or passed to uploadAttachment. Uploads go out as RequestUploadSlot events that carry a listener,
 * which continues once the slot answer arrives. uploadingCorrelationIds, guarded by uploadLock,
 * keeps one correlation id from having two uploads at once until removeUploadingId drops it.
 * Broadcasts are written to the broadcast table before they are sent, and their attachment row is
 * stored and uploaded first when a new file goes with them.
 */
package app.chat

import com.fenvotor.saltim.PrefsHelper
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64

import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.attachments.XEP0363
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.AttachmentDao
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2

import app.broadcast.BroadcastMessageService
import app.calls.AttachmentRepository
import app.calls.BroadcastRepository
import app.calls.ContactRepository
import app.chat.broadcast.BroadcastMessageAdapter2
import app.events.BroadcastEvents.BroadcastMessageEvent
import app.events.BroadcastEvents.BroadcastRefreshEvent
import app.events.BroadcastEvents.ComposingEvent
import app.events.BroadcastEvents.EmptyRecipientsEvent
import app.events.BroadcastEvents.MessageContent
import app.events.BroadcastEvents.SendReadReceipt
import app.events.BroadcastEvents.MessageSentEvent
import app.events.BroadcastEvents.ResendBroadcastEvent
import app.files.FileService
import app.groupchat.GroupChatNetworkUtils
import app.messages.MessageRepository
import app.messaging.MpopService
import app.device.PreferenceService
import app.xmpp.MessageExtensions
import app.chat2.ChatHelpers
import chat.ext.CapAlertElement
import chat.ext.RequestExtension

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate

import timber.log.Timber

class MessageSender(
        val fileService: FileService,
        val messageSender: app.messaging.MessageSender,
        val messageRepository: MessageRepository,
        val preferenceService: PreferenceService,
        val preferenceStore: MpopService,
        val contactRepository: ContactRepository,
        val attachmentFactory: AttachmentRepository,
        val broadcastHelper: BroadcastRepository,
        val extensionFactory: BroadcastMessageService
) {

    /**
     * Correlation ids whose attachment upload is in progress. The list is read and changed only
     * while uploadLock is held, because the handlers run on several EventBus threads at once. A
     * group send whose id is already listed is skipped instead of being uploaded again.
     */
    val uploadingCorrelationIds = ArrayList<String>()
    /**
     * The lock is fair, so waiting threads acquire it in arrival order. It guards only
     * uploadingCorrelationIds and is held just for a check-and-add or a removal, never across the
     * upload itself.
     */
    val uploadLock = ReentrantLock(true)

    /**
     * Handles one send request. Recipients come from app.messaging.MessageSender; if there are
     * none, an EmptyRecipientsEvent is posted and nothing is stored. Otherwise the messages are
     * gathered, an edit is applied if the request is one, and each message is then either saved or
     * sent through uploadAttachment. The choice depends on forward jids, on whether it is a group
     * message and on whether a file is involved.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEventBackgroundThread(x: MessageContent) {
        Timber.i("[MSG-TRACK] Received request to send message to: " + x.jid)
        val recipients = messageSender.getEventRecipients(x)

        if (recipients.isEmpty()) {
            EventBus.getDefault().post(EmptyRecipientsEvent())
            return
        }

        val sb = StringBuilder()
        sb.append("Sending message with recipients: ")
        recipients.forEach { recipient -> sb.append(recipient).append(",") }
        Timber.i(sb.toString())

        val messages = ArrayList<Message2>()

        val msgs = messageRepository
        val correlationId = x.correlationId

        // A correlation id means the messages already exist. A peer-to-peer edit found by that
        // packet id wins; otherwise every stored message with the id is reused. If neither is
        // found, the list stays empty and the handler returns below.
        if (correlationId != null) {
            val edit = msgs.findLatestEditByPacketId(correlationId)
            val messageList = msgs.getByCorrelationId(correlationId)

            if (edit != null && edit.isP2PMessage) {
                messages.add(edit)
            } else if (messageList.isNotEmpty()) {
                messages.addAll(messageList)
            }
        } else {
            val numRecipients = messageSender.getEventRecipients(x)
            val firstPacketId = Message2.getNewPacketId()
            val seen = numRecipients.size
            val contacts = messageSender.contactRepository
            // A local id names a message already in the database. That message is loaded for every
            // recipient instead of a new one being built, so with several recipients the same
            // stored row is added once per recipient.
            val localId = x.getLocalId()

            val m = ArrayList<Message2>(numRecipients.size)

            // With one recipient and MPOP off, a fresh packet id is drawn and used for both id
            // arguments. In every other case all new messages share firstPacketId, so three
            // recipients yield three messages with one packet id.
            if (seen == 1 && !messageSender.mpopService.isMPopEnabled()) {
                for (recipient in numRecipients) {
                    val packetId = Message2.getNewPacketId()
                    val message: Message2
                    if (localId == null) {
                        // Uses the jid of the first visible contact whose jids include the
                        // recipient. It falls back to an empty string when no contact matches or a
                        // contact's jids are null.
                        val jid = contacts.getVisibleContacts().firstOrNull { contact -> contact.jids?.contains(recipient) == true }?.jid ?: ""
                        message = messageSender.messageStore.createFromEvent(recipient, packetId, packetId, x, jid)
                    } else {
                        message = DatabaseManager.getMessageDao().load(localId.toLong())!!
                    }

                    m.add(message)
                }
            } else {
                for (recipient in numRecipients) {
                    val message: Message2
                    if (localId == null) {
                        val jid = contacts.getVisibleContacts().firstOrNull { contact -> contact.jids?.contains(recipient) == true }?.jid ?: ""
                        if (messageSender.preferenceService.isEncryptionEnabled) {
                            message = messageSender.messageStore.createFromEvent(recipient, firstPacketId, firstPacketId, x, jid)
                        } else {
                            message = messageSender.messageStore.createFromEvent(recipient, firstPacketId, firstPacketId, x, jid)
                        }
                    } else {
                        message = DatabaseManager.getMessageDao().load(localId.toLong())!!
                    }
                    m.add(message)
                }
            }

            messages.addAll(m)
        }

        if (messages.isEmpty()) {
            return
        }

        // For a group message the event's correlation id is compared with the stored
        // correlation_id; for any other message it is compared with packet_id. Only a match lets
        // the request count as an edit of that message.
        val equals = correlationId == if (messages.get(0)!!.isGroupMessage) messages[0]!!.correlation_id else messages[0]!!.packet_id
        val session = x.session
        // Besides the id match and the event's edit flag, the stored message must have no edit
        // time yet, or ChatHelpers.isBefore must hold for its edit time against the session's. For
        // example, matching ids, isEdit true and a null stored editedTime give an edit.
        val isEdit = equals && x.isEdit && (messages[0]!!.editedTime == null || ChatHelpers.isBefore(messages[0]!!.editedTime, session.editedTime))
        val localUri = x.fileUri
        // An edit never uploads. Otherwise, a stored attachment id or a file uri on the event
        // means a file has to go out.
        val shouldUpload = !isEdit && (messages[0]!!.attachment_id != null || localUri != null)

        if (isEdit) {
            // A group edit is written to every gathered row with the correlation id. In all other
            // cases only the first message is edited.
            if (messages[0]!!.isGroupMessage) {
                messages.forEach({ message ->
                    messageRepository.editMessage(message, session.editedTime, x.newBody)
                })
            } else {
                messageRepository.editMessage(messages[0]!!, session.editedTime, x.newBody)
            }
        }

        // With forward jids configured, only the first message goes to uploadAttachment, together
        // with the full recipient list. Without a file, every message is saved instead.
        if (preferenceService.hasForwardJids()) {
            if (shouldUpload) {
                uploadAttachment(messages[0]!!, x, recipients)
            } else {
                for (message in messages) {
                    messageSender.saveMessage(message, x)
                }
            }
        } else if (messages[0]!!.isGroupMessage && shouldUpload) {
            // The in-progress list is read under the lock, so a second request for the same
            // correlation id does not start a duplicate upload. uploadAttachment repeats this
            // check before it requests a slot.
            uploadLock.lock()
            val alreadyUploading = try {
                messages[0]!!.correlation_id != null && uploadingCorrelationIds.contains(messages[0]!!.correlation_id)
            } finally {
                uploadLock.unlock()
            }
            if (alreadyUploading) {
                Timber.i("Already uploading message with correlationId" + messages[0]!!.correlation_id!!)
            } else {
                uploadAttachment(messages[0]!!, x, recipients)
            }
        } else {
            // Each message is handled on its own here. One with an attachment or a file uri is
            // uploaded separately, unless this is an edit, in which case it is only saved.
            for (message in messages) {
                if (message.attachment != null || localUri != null) {
                    if (isEdit) {
                        messageSender.saveMessage(message, x)
                    } else {
                        uploadAttachment(message, x, recipients)
                    }
                } else {
                    messageSender.saveMessage(message, x)
                }
            }
        }
    }

    /**
     * Sends one message together with its file. An attachment that already has a key and url is
     * sent at once. Otherwise the attachment row is created or reused, filled in and saved, and an
     * upload slot is requested with an UploadSlotListener that holds the packet and recipients. An
     * exception while doing so reverts the sending state.
     */
    fun uploadAttachment(message: Message2, event: MessageContent, recipients: ArrayList<String>) {
        // A local id means the message and its attachment are already stored, so their mime,
        // attachment row and display name are used instead of the event's.
        val hasLocalId = event.getLocalId() != null

        val packet = messageRepository.toSmackMessage(message)

        if (event.hasRequestExtension()) {
            val requestIdValue = event.requestCount
            // A missing request count is sent as "1".
            val requestId = requestIdValue?.toString() ?: "1"
            packet.addExtension(RequestExtension(event.getRequestId(), requestId))
        }


        val correlationId = message.correlation_id

        //Means the file is already uploaded
        if (message.attachment != null &&
                message.attachment!!.key != null &&
                message.attachment!!.url != null) {
            // Key and url both being present means an earlier upload finished. The packet gets an
            // AttachmentEx built from the stored row, with the thumbnail as Base64 or null when
            // there is none. No slot is requested and no sending state is changed.
            val attachment = message.attachment
            val thumbnail = fileService.getThumbnail(attachment)
            var b64 = thumbnail?.let { AttachmentUtils.bitmapToBase64(it) }

            val attachmentEx = AttachmentEx(message.related_jid, attachment!!.key, attachment.url, attachment.mime, attachment.size.toLong(), b64, attachment.display_name)
            packet.addExtension(attachmentEx)

            messageSender.sendOutgoingMessage(packet)
            return
        }

        val recipient = message.related_jid
        val mimeType = if (hasLocalId) message.attachment!!.mime else event.mime

        // With MPOP on, the account's own MPOP jids are removed in place from the recipients list
        // before it becomes the addresses extension. The same trimmed list is later handed to
        // UploadSlotListener.
        val mpopJids = messageSender.getMpopJids()

        if (messageSender.isMpopEnabled()) {
            val it = recipients.iterator()
            while (it.hasNext()) {
                if (mpopJids.contains(it.next())) {
                    it.remove()
                }
            }
            MessageExtensions.addAddressesExtension(packet, recipients)
        }

        // The meta extension carries the correlation id, the own handle and the message's critical
        // flag. An edit also gets the session's edited time.
        MessageExtensions.addMetaExtension(packet, correlationId, preferenceService.myHandle, message.critical)

        if (event.isEdit) {
            MessageExtensions.addEditedTimeExtension(event.session.editedTime, packet)
        }

        val attachment = event.attachment
        val fileEx: Attachment

        if (hasLocalId) {
            fileEx = message.attachment!!
        } else {
            // A new attachment row is built from the event's attachment, with its Base64 thumbnail
            // decoded to bytes when present. The row is linked to the message and stored before
            // anything is uploaded.
            fileEx = attachmentFactory.createAttachment(
                    mimeType, attachment.thumbnail?.let { Base64.decode(it, Base64.DEFAULT) }, attachment.getUrl(), attachment.getKey(), attachment.getSize().toInt(),
                    event.localPath, attachment.getFilename())

            message.attachment = fileEx
            message.update()
        }

        // The name comes from the stored row, else from the event attachment's filename, else from
        // the file uri. Every occurrence of the fixed marker is then removed, so a name made of
        // the marker followed by photo.jpg becomes photo.jpg.
        val originalFilename = if (hasLocalId)
            fileEx.display_name
        else
            if (!attachment.filename.isNullOrEmpty())
                attachment.filename
            else
                AttachmentUtils.getFileName(event.fileUri)
        val strippedFilename = originalFilename!!.replace("temp999007111", "")

        val thumb = fileService.getThumbnail(fileEx)
        val b64Thumbnail = thumb?.let { AttachmentUtils.bitmapToBase64(it) }

        // encoding_time marks the message as being sent. It is set back to null if requesting the
        // slot throws.
        message.encoding_time = Date()
        message.update()

        if (!hasLocalId) {
            fileEx.display_name = strippedFilename
            fileEx.setSending_or_sent(true)
            message.attachment = fileEx //update in message
            message.update()
        }

        val localPath = fileEx.local_path

        //Now pass this uri with mime type to be uploaded
        val file = File(localPath)
        // The size used in the extension and in the slot request is the length of the file at
        // local_path. File.length gives 0 when that file does not exist.
        val size = file.length()

        // The url stays null because the download url is only known after a slot is granted.
        val attachmentEx = AttachmentEx(recipient, fileEx.key, null, mimeType, size, b64Thumbnail, strippedFilename)

        // For a new attachment, the values just computed are written back to the stored row:
        // thumbnail bytes, file size, mime, stripped name, path and key. The message is saved as
        // well, so the database matches what is about to be uploaded.
        if (!hasLocalId) {
            val localPath1 = fileEx.local_path
            val attachKey = fileEx.key
            val fileExSaved = message.attachment
            fileExSaved.thumbnail_data = attachmentEx.getThumbnail()?.let { Base64.decode(it, Base64.DEFAULT) }
            fileExSaved.size = attachmentEx.getSize().toInt()
            fileExSaved.local_path = localPath1
            fileExSaved.mime = mimeType
            fileExSaved.display_name = attachmentEx.getFilename()
            fileExSaved.key = attachKey
            DatabaseManager.getAttachmentDao().update(fileExSaved)
            message.attachment = fileExSaved
            DatabaseManager.getMessageDao().save(message)
        }

        // Listeners learn of the changed row, and that an upload started, before the slot request
        // is posted.
        app.messaging.MessageSender.postDbMessageEvent(message)
        EventBus.getDefault().post(AttachmentEvents.AttachmentUploading(message))

        var sucess: Exception? = null
        try {
            // Only one upload per correlation id may be in progress at a time
            uploadLock.lock()
            try {
                // Messages without a correlation id are never tracked, so several of them can
                // upload at once. When an id is already listed, the method returns here without
                // requesting a slot and without running the failure handling below.
                if (correlationId == null) {
                    if (message.packet_id != null) {
                        Timber.i("Requesting upload slot for message with packet id: %s", message.packet_id)
                    } else {
                        Timber.i("Requesting upload slot")
                    }
                } else {
                    Timber.i("Requesting upload slot for message with correlation id: %s", correlationId)
                    if (uploadingCorrelationIds.contains(correlationId)) {
                        Timber.i("Requested upload slot for message with correlation id: " + correlationId
                                + " Already being uploaded, returning")
                        return
                    } else {
                        Timber.i("Adding " + correlationId + " to currently uploading correlation ids")
                        uploadingCorrelationIds.add(correlationId)
                    }
                }
            } finally {
                uploadLock.unlock()
            }
            // Each slot request gets a random invite id. The listener carries the message, file,
            // size, mime, attachment row, extension, packet and recipients for the step after the
            // slot answer.
            val inviteId = UUID.randomUUID().toString()
            EventBus.getDefault().post(AttachmentEvents.RequestUploadSlot(inviteId, size,
                    UploadSlotListener(this, message, file, size, mimeType, fileEx, attachmentEx, packet, recipients)))
        } catch (e: Exception) {
            sucess = e
        }

        // Any exception up to posting the request reverts the sending state. The encoding time is
        // cleared, the attachment is no longer marked as sending, the correlation id is released
        // so a retry can upload, and listeners are told of the change.
        if (sucess != null) {
            message.encoding_time = null
            message.update()
            fileEx.setSending_or_sent(false)
            if (correlationId != null) {
                removeUploadingId(message)
            }
            DatabaseManager.getAttachmentDao().update(fileEx)
            Timber.i("[SAM][" + message.packet_id + "] attachment upload failed: " + sucess)
            app.messaging.MessageSender.postDbMessageEvent(message)
        }
    }

    /**
     * Drops every occurrence of the message's correlation id from the in-progress list while
     * holding the lock. A later request for that id can then upload again.
     */
    fun removeUploadingId(message: Message2) {
        uploadLock.lock()
        Timber.i("[SAM] Removing correlation id: " + message.correlation_id + " from uploading ids")
        uploadingCorrelationIds.removeAll(Collections.singleton(message.correlation_id))
        uploadLock.unlock()
    }

    // Asynchronous
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(x: SendReadReceipt) {
        val contact = contactRepository.findContactByJid(x.jid)

        if (contact != null) {

            contact.jids.forEach { jid ->
                messageSender.sendReadReceipt(jid, x.messageId, "message")
            }

            EventBus.getDefault().post(MessageSentEvent(x.messageId))

            if (preferenceService.hasForwardJids()) {
                for (forward in preferenceService.forwardJids) {
                    messageSender.sendReadReceipt(forward, x.messageId, "message")
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onResendBroadcastEvent(x: ResendBroadcastEvent) {
        if (preferenceService.isBroadcastsEnabled) {
            Timber.i("[MSG-TRACK][" + x!!.getBroadcast().getPacketId() + "] resend broadcast message")
            val message = x.getBroadcast()
            val msg = Message(JidCreate.from(message.groupJid), Message.Type.chat)
            msg.body = ""
            message.packetId = msg.stanzaId
            msg.addExtension(CapAlertElement(extensionFactory.createIdentifiable(message)))

            if (!message.hasAttachment()) {
                Timber.i("[MSG-TRACK][" + message.packetId + "] resend broadcast has no attachment")
                GroupChatNetworkUtils.sendBroadcast(message, true, false)
            } else {
                Timber.i("[MSG-TRACK][" + message.packetId + "] resend broadcast has attachment")
                val attachment = DatabaseManager.getAttachmentDao().load(message.attachment_id)
                val localUri = Uri.fromFile(File(attachment.local_path))

                sendBroadcastAttachment(message, BroadcastMessageEvent(message, localUri, attachment.display_name, attachment.file_path, attachment.key), true, false)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onSendBroadcastEvent(x: BroadcastMessageEvent) {
        if (preferenceService.isBroadcastsEnabled) {
            Timber.i("[MSG-TRACK][" + x!!.getBroadcast().getPacketId() + "] send broadcast")
            var sendNewFile = true
            val uuid = Message2.getNewPacketId()
            val broadcastDao = broadcastHelper.broadcastDao
            val messageReceived = x.getBroadcast()
            var existingBroadcast: BroadcastMessage? = null
            var existingFileUri: Uri? = null
            val newFileUri = x.uri
            // An update is recognised by the type "update" in any letter case. The query expects
            // exactly one stored broadcast with that correlation id.
            if (messageReceived.type != null && messageReceived.type.equals("update", ignoreCase = true)) {
                Timber.i("[MSG-TRACK][" + messageReceived.packetId + "] send broadcast is an update")
                existingBroadcast = DatabaseManager.getBroadcastMessageDao().queryBuilder().where(BroadcastMessageDao.Properties.CorrelationId.eq(messageReceived.correlationId)).unique()
                if (existingBroadcast!!.hasAttachment()) {
                    Timber.i("[MSG-TRACK][" + messageReceived.packetId + "] send broadcast update - existing broadcast has attachment")
                    val attachment = DatabaseManager.getAttachmentDao().queryBuilder().where(AttachmentDao.Properties.Id.eq(existingBroadcast!!.attachment_id)).unique()
                    existingFileUri = Uri.fromFile(File(attachment.local_path))
                }
                sendNewFile = if (existingFileUri != null) {
                    //Existing broadcast has an attachment. Check if same attachment was added to update.
                    !(existingFileUri!!.equals(newFileUri) && !x.isForceSend())
                } else {
                    //Existing broadcast had no attachment. Force send new attachment for broadcast update.
                    true
                }
            }

            val base = if (existingBroadcast == null) BroadcastMessage() else existingBroadcast

            base.groupJid = messageReceived.groupJid
            base.outgoing = true
            base.description = messageReceived.description
            base.headline = messageReceived.headline
            base.correlationId = if (existingBroadcast == null) uuid else existingBroadcast!!.correlationId
            base.createdAt = messageReceived.createdAt
            base.severity = messageReceived.severity
            base.type = messageReceived.type
            // The existing attachment id is kept only when no new file is sent; otherwise the
            // event's attachment id is used.
            base.attachment_id = if (!sendNewFile) existingBroadcast!!.attachment_id else messageReceived.attachment_id
            base.sender = messageReceived.sender
            base.sender_name = messageReceived.sender_name

            val message = Message(JidCreate.from(base.groupJid), Message.Type.chat)
            message.body = ""
            // The broadcast's packet id is the stanza id of the Message built just above.
            base.packetId = message.stanzaId
            message.addExtension(CapAlertElement(extensionFactory.createIdentifiable(base)))
            broadcastDao.insertOrReplace(base)
            // The attachment path is taken only when a new file is due and the event carries a
            // uri. Otherwise the broadcast is sent alone, flagged as an update when an existing
            // row was reused.
            if (sendNewFile && newFileUri != null) {
                Timber.i("[MSG-TRACK][" + messageReceived.packetId + "] sending broadcast with attachment")
                sendBroadcastAttachment(base, x, false, existingBroadcast != null)
            } else {
                Timber.i("[MSG-TRACK][" + messageReceived.packetId + "] sending broadcast")
                GroupChatNetworkUtils.sendBroadcast(base, false, existingBroadcast != null)
            }
        }
    }


    /**
     * Stores a new attachment row for the broadcast, links it and requests an upload slot.
     * isResend becomes the listener's critical flag, where null counts as false. updatedFile
     * decides whether a failure records the broadcast through PrefsHelper.addUnsentEditedBc.
     */
    fun sendBroadcastAttachment(broadcastMessage: BroadcastMessage, broadcastEvent: BroadcastMessageEvent, isResend: Boolean?, updatedFile: Boolean) {
        Timber.i("[MSG-TRACK][" + broadcastMessage!!.packetId + "] handling broadcast attachment")
        val fileUri = broadcastEvent.uri
        val mimeType = fileService.getMimeType(fileUri)
        val fileName: String = broadcastEvent.name
        val fileKey = broadcastEvent.key
        val fileExSent = Attachment()
        // The event's filePath serves as both file_path and local_path, while the mime is derived
        // from the event's uri.
        fileExSent.file_path = broadcastEvent.filePath
        fileExSent.display_name = fileName
        fileExSent.setMime(mimeType)
        fileExSent.setSending_or_sent(true)
        fileExSent.local_path = broadcastEvent.filePath
        fileExSent.key = fileKey

        val thumb = fileService.getThumbnail(fileExSent)

        // The thumbnail is stored as raw bytes through a Base64 round trip. The same bitmap is
        // encoded again below for the extension.
        if (thumb != null) {
            fileExSent.thumbnail_data = Base64.decode(AttachmentUtils.bitmapToBase64(thumb), Base64.DEFAULT)
        }
        attachmentFactory.insertAttachment(fileExSent)
        // The broadcast is linked to the attachment id read after insertAttachment and saved, then
        // a refresh is posted.
        broadcastMessage.attachment_id = fileExSent.id
        DatabaseManager.getBroadcastMessageDao().update(broadcastMessage)
        EventBus.getDefault().post(BroadcastRefreshEvent(broadcastMessage))
        val b64EncodedThumb: String?
        if (thumb != null) {
            b64EncodedThumb = AttachmentUtils.bitmapToBase64(thumb)
        } else {
            b64EncodedThumb = null
        }

        var file = File(broadcastEvent.filePath)
        try {
            val encryptedLength = file.length()
            Timber.i("[MSG-TRACK][" + broadcastMessage!!.packetId + "] encrypted length: " + encryptedLength)

            val attachmentEx = AttachmentEx(broadcastMessage.groupJid, fileKey, null, mimeType, encryptedLength, b64EncodedThumb, fileName)
            // The id is listed as uploading before the second refresh, so receivers of that
            // refresh see it among uploadingAttachmentIds.
            BroadcastMessageAdapter2.uploadingAttachmentIds.add(fileExSent.id)
            EventBus.getDefault().post(BroadcastRefreshEvent(broadcastMessage))
            val inviteId = UUID.randomUUID().toString()
            EventBus.getDefault().post(AttachmentEvents.RequestUploadSlot(inviteId, encryptedLength, object : UploadListener(broadcastMessage, attachmentEx, fileName, fileExSent, file, mimeType, isResend == true) {
                // Posts AttachmentUploadFail for this attachment. For an updated file it also
                // records the broadcast as an unsent edit. slotDenied takes the same path.
                override fun onUploadFailed() {
                    Timber.i("[MSG-TRACK][" + broadcastMessage!!.packetId + "] handle failed upload. Posting AttachmentUploadFail event")
                    EventBus.getDefault().post(AttachmentEvents.AttachmentUploadFail(fileExSent.id))
                    if (updatedFile) {
                        PrefsHelper.addUnsentEditedBc(broadcastMessage)
                    }
                }

                override fun slotDenied(reason: String) {
                    Timber.i("[MSG-TRACK][" + broadcastMessage!!.packetId + "] upload slot denied: " + reason)
                    onUploadFailed()
                }

                // Each granted slot gets its own HandlerThread. quitSafely right after posting
                // still lets the already posted AttachmentUploadTask run before the looper stops,
                // after which the thread ends.
                override fun slotGranted(putUrl: String, getUrl: String) {
                    Timber.i("[MSG-TRACK][" + broadcastMessage!!.packetId + "] upload slot granted. put: " + putUrl + " get: " + getUrl)
                    val uploadThread = HandlerThread("upload-thread")
                    uploadThread.start()
                    val uploadHandler = Handler(uploadThread.looper)
                    uploadHandler.post(AttachmentUploadTask(this, broadcastMessage, file, encryptedLength, mimeType, putUrl, fileExSent, getUrl))
                    uploadThread.quitSafely()
                }
            }))
        } catch (e: Exception) {
            // An exception while preparing or posting the request is only logged, and for an
            // updated file the broadcast is recorded as unsent. No AttachmentUploadFail is posted
            // on this path.
            Timber.i("[MSG-TRACK][" + broadcastMessage!!.packetId + "] failed to upload broadcast attachment: " + e)
            if (updatedFile) {
                PrefsHelper.addUnsentEditedBc(broadcastMessage)
            }
        }

    }

    /**
     * Answer to the upload slot request of a broadcast's attachment: AttachmentUploadTask uploads
     * the file into the slot, then sends the broadcast with what is kept here.
     */
    abstract inner class UploadListener(
        @JvmField val broadcastMessage: BroadcastMessage,
        @JvmField val attachmentEx: AttachmentEx,
        @JvmField val filename: String,
        @JvmField val attachment: Attachment,
        @JvmField val localFile: File,
        @JvmField val mimeType: String?,
        @JvmField val critical: Boolean
    ) : XEP0363.SlotGrantedListener {
        /**
         * Exposes the enclosing MessageSender to code that holds only the listener.
         */
        @JvmField val owner: MessageSender = this@MessageSender

        /**
         * In this file it is implemented by the anonymous listener in sendBroadcastAttachment and
         * is also called from its slotDenied.
         */
        abstract fun onUploadFailed()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEventBackgroundThread(f: ComposingEvent) {
        Timber.i("[MSG-TRACK] Received request to send composing to: " + f.jid)
        if (preferenceStore.isMPopEnabled()) {

            val contact = contactRepository.findContactByJid(f.jid)

            if (contact != null) {
                for (jid in contact.jids) {
                    messageSender.sendComposingState(jid)
                }
            }
        } else {
            messageSender.sendComposingState(f.jid)
        }
    }

}
