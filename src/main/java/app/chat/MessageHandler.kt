/*
 * Filters and processes incoming XMPP chat stanzas, turning them into stored Message2 rows and
 * EventBus events, and reacts to sent-message events. accept() rejects stanzas that carry
 * addresses, mpop, burn, alert or group-action extensions, error or Olm content, and messages
 * older than the auto-delete cutoff. processStanza() runs in three guarded stages. It reads the
 * group id and typing state, looks up any stored message with the same correlation or packet id,
 * then saves a new message through createMessage, applies an edit, or stores one copy per
 * recipient of an MPOP message. Construction registers the handler on EventBus and burns read
 * messages whose burn time has passed.
 */
package app.chat

import android.util.Base64
import app.attachments.DownloadAttachmentTask
import app.calls.AttachmentRepository
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.events.BroadcastEvents.MessageEditedEvent
import app.events.BroadcastEvents.MessageReadEvent
import app.events.BroadcastEvents.MessageSentEvent
import app.events.BroadcastEvents.MpopMessageEvent
import app.events.BroadcastEvents.MessageReceivedEvent
import app.events.BroadcastEvents.TypingEvent
import app.events.MessageBurnedEvent
import app.files.FileService
import app.delivery.DeliveryStore
import app.messages.MessageRepository
import app.messaging.MpopService
import app.olm.OlmMessageUtils
import app.device.PreferenceService
import app.receipts.ReceiptDeleter
import app.receipts.ReceiptDeliveryLookup
import app.resources.ResourceService
import app.util3.JidUtils
import app.xmpp.MessageExtensions
import chat.ext.BurnExtension
import chat.ext.ComposedExtension
import chat.ext.EventExtension
import chat.ext.ForwardedExtension
import chat.ext.GroupChatExtension
import chat.ext.MpopExtension
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.DeliveryNotifierService
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.receivers.BurnDelayReceiver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.delay.packet.DelayInformation
import fenvotor.com.saltim.R
import timber.log.Timber
import java.util.Date
import java.util.Objects

/**
 * Implements both StanzaFilter and StanzaListener, so the same instance decides which stanzas to
 * take (accept) and handles them (processStanza).
 */
class MessageHandler(

    val deliveryNotifier: DeliveryNotifierService,
    val messageFilter: DeliveryStore,
    val mpopService: MpopService,
    val contactStore: ReceiptDeliveryLookup,
    val accountStore: ReceiptDeleter,
    val autoDeleteCutoff: AutoDeleteFilter,
    val resources: ResourceService,
    val contactRepository: ContactRepository,
    val attachmentHandler:      FileService,
    val preferences:            PreferenceService,
    val messageRepository:      MessageRepository,
    val groupRepository:        GroupRepository,
    val attachmentFactory:      AttachmentRepository,

    ) : StanzaListener, StanzaFilter {

    val burnScheduler = BurnSchedulerState()

    /************  Message receipt handling **********************/
    init {
        // EventBus.register throws if this instance is already registered, so the check lets
        // construction go on in that case; registering is what enables the MessageSentEvent
        // subscriber below.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Burn stored messages whose burn time has already passed
        val queryBuilder = messageRepository.messageDao.queryBuilder()
        // Candidates are messages that have been read and carry a positive burn delay. Rows saved
        // by createMessage start with burn_delay -1 and stay excluded unless a positive delay was
        // set.
        queryBuilder.where(MessageDao.Properties.Read_time.isNotNull())
        queryBuilder.where(MessageDao.Properties.Burn_delay.gt(0))

        // A lazy list loads each entity as the iterator reaches it rather than reading all
        // matching rows up front.
        val lazyList = queryBuilder.listLazy()
        val iter = lazyList.iterator()
        while (iter.hasNext()) {
            val message = iter.next()
            val now = Date()

            // Burns only when burn_time is strictly earlier than now. A burn time of 10:00:05
            // checked at 10:00:06 burns, while one equal to now is left in place.
            if (message.burn_time.time < now.time) {
                // Group messages are not deleted here: the repository is told through
                // postMessageEvent, and MessageBurnedEvent carries the correlation id. The
                // direct-message branch deletes the row and posts its numeric id instead, so
                // subscribers receive different kinds of id.
                if (groupRepository.findGroupByJid(message.group_jid) != null) {
                    messageRepository.postMessageEvent(message.correlation_id)
                    EventBus.getDefault().post(MessageBurnedEvent(message.correlation_id))
                } else {
                    // Re-reads the row by primary key through DatabaseManager's DAO and deletes
                    // that instance; unique() yields null when the row is already gone, which
                    // skips the delete.
                    val localQuery = DatabaseManager.getMessageDao().queryBuilder()
                    localQuery.where(MessageDao.Properties.Id.eq(message.id))
                    val messageLocal = localQuery.unique()
                    if (messageLocal != null) {
                        try {
                            messageLocal.delete()
                            // message.id!! throws NullPointerException if the id is null; the
                            // catch below logs it instead of aborting the startup loop.
                            EventBus.getDefault().post(MessageBurnedEvent(message.id!!.toLong()))
                        } catch (e: NullPointerException) {
                            Timber.e("The message that should have burnt came back as null even though it was null checked")
                        }

                    }
                }
            }
        }
    }

    /**
     * Each check returns false as soon as it matches, so true is returned only for Message stanzas
     * that pass every check below.
     */
    override fun accept(stanza: Stanza): Boolean {
        if (stanza !is Message) {
            // Drop non-messages, e.g. error stanzas
            return false
        }

        val message = stanza
        if (MessageExtensions.hasAddressesExtension(message)) {
            return false
        }

        if (MessageExtensions.hasMpopExtension(message)) {
            return false
        }

        // Messages that AutoDeleteFilter reports as sent before the cutoff are dropped, and the
        // delay extension is logged with the drop.
        if (autoDeleteCutoff.isBeforeCutoff(message)) {
            Timber.i(
                "Dropping message as it was sent before our auto-delete cut-off: delay extension: %s",
                MessageExtensions.getDelayInformation(message)
            )
            return false
        }

        if (stanza.hasExtension("burn", "urn:xmpp:saltim:burn")) {
            return false
        }

        if (stanza.hasExtension("alert", "http://www.incident.com/cap/1.0")) {
            return false
        }

        // The null check keeps isErrorMessage from receiving a null body; stanzas without a body
        // go on to the remaining checks.
        if (message.body != null && OlmMessageUtils.isErrorMessage(message.body)) {
            return false
        }

        if (MessageExtensions.hasGActionExtension(message)) {
            return false
        }

        // The remaining rejections are error-type stanzas and bodies that OlmMessageUtils
        // recognises as Olm messages. Anything else is accepted, including non-chat types that
        // processStanza later ignores.
        return if (message.type == Message.Type.error || OlmMessageUtils.isOlmMessage(message.body)) {
            false
        } else {
            true
        }
    }

    /**********************  Message sent handling **********************/
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(evt: MessageSentEvent) {
        // ThreadMode.ASYNC runs this on an EventBus background thread, so the database lookups
        // here do not block the poster. With MPOP enabled, evt.messageId is treated as a
        // correlation id that covers every recipient copy; otherwise it is a packet id that
        // resolves to a single row.
        if (mpopService.isMPopEnabled()) {

            //get the message
            val messages: List<Message2> = messageRepository.getByCorrelationId(evt.messageId)

            for (message in messages) {
                // A MessageReadEvent with the same id is posted once per row, so three recipient
                // copies produce three identical events.
                EventBus.getDefault().post(MessageReadEvent(evt.messageId))

                val burnTime = message.burn_time

                // Only fire a burn event if we have a burn time,
                // errored messages that have not been sent have no burn time
                if (burnTime != null) {
                    // Each copy that has a burn time gets its own scheduled burn; this branch does
                    // not consult isSyncPaused.
                    BurnDelayReceiver.scheduleBurn(
                        SaltIMApplication.AppHelper.getInstance().applicationContext,
                        message
                    )
                }
            }
        } else {
            // Do nothing if sync is paused
            if (preferences.isSyncPaused) {
                return
            }

            // Only the first row with this packet id is used, and the read event below is posted
            // even when no row is found.
            val messages = messageRepository.findFirstByPacketId(evt.messageId)
            val packetId = evt.messageId
            //mark as read for legacy mode
            EventBus.getDefault().post(MessageReadEvent(packetId))
            //fire burn event

            val burnTime = messages != null && messages.burn_time != null

            // Only fire a burn event if we have a burn time,
            // errored messages that have not been sent have no burn time
            if (burnTime) {
                BurnDelayReceiver.scheduleBurn(
                    SaltIMApplication.AppHelper.getInstance().applicationContext,
                    messages!!
                )
            } else {
                // Reached both when no row matches and when the row has no burn time, even though
                // the read event has already been posted.
                Timber.w("Failed to mark read receipt for message : %s", packetId)
            }
        }
    }

    /**
     * Processing runs in three try blocks, each of which logs and returns on any exception, so a
     * failure stops this stanza without affecting later ones. The stages are parsing and typing,
     * prior-message lookup, then persistence and events.
     */
    override fun processStanza(stanza: Stanza) {

        Timber.i("[MSG-TRACK][%s] Mailbox Received stanza", stanza.stanzaId)

        var newMessage: Message2? = null

        // The cast sits outside the try blocks, so a non-Message stanza throws ClassCastException
        // here; accept returns true only for Message instances.
        val message = stanza as Message
        var isAdditionalMpopMessage = false
        // A non-null priorMessage marks this stanza as a repeat or an edit of a stored message
        // rather than a new one.
        var priorMessage: Message2? = null

        var groupId: String? = null

        val mpopEnabled: Boolean
        try {

            // The group JID is read before the type check and is used only when createMessage
            // builds a new row.
            if (message.hasExtension("groupchat", "urn:xmpp:saltspace")) {
                val extension =
                    message.getExtension("groupchat", "urn:xmpp:saltspace") as GroupChatExtension
                groupId = extension.groupJid
            }

            // Only chat-type messages continue; groupchat, normal and headline messages that
            // accept lets through end here without being stored.
            if (message.type != Message.Type.chat) {
                return
            }

            Timber.i(
                "[MSG-TRACK][%s] Stanza is of type 'chat'", stanza
                    .stanzaId
            )
            // handle typing indicator


            if (message.hasExtension(ChatState.composing.name, "http://jabber.org/protocol/chatstates")) {
                // A composing chat state posts a TypingEvent with the bare sender JID and stops,
                // so typing notifications never create a message row.
                EventBus.getDefault().post(
                    TypingEvent(
                        JidUtils.stripResource(message.from.toString())
                    )
                )
                return
            }

            // Read once here for the lookup in stage two; assigning it inside the try is allowed
            // because the catch always returns.
            mpopEnabled = mpopService.isMPopEnabled()

        } catch (e: Exception) {
            Timber.e(e, stanza.stanzaId, "Had an issue processing a received message")
            return
        }


        try {
            // MPOP lookups match by correlation id, taken from the meta extension or else the
            // stanza id, and use the first match. Legacy lookups take the latest edit with this
            // packet id.
            if (mpopEnabled) {
                val metaExtension = MessageExtensions.getMetaExtension(message)

                // Without a meta extension the correlation id is the stanza id, as createMessage stores it
                run {
                    val priorMessageList: List<Message2> =
                        messageRepository.getByCorrelationId(metaExtension?.correlationId ?: message.stanzaId)
                    if (priorMessageList.isNotEmpty()) {
                        priorMessage = priorMessageList[0]
                    }
                }
            } else {
                priorMessage = messageRepository.findLatestEditByPacketId(message.stanzaId)
            }

            //check if the message is a mpop message
            isAdditionalMpopMessage = MessageExtensions.hasMpopExtension(message)

        } catch (e: Exception) {
            Timber.e(e, stanza.stanzaId, "Had an issue processing a received message")
            return
        }

        try {
            // Ordinary messages go here; stanzas with an mpop extension take the
            // copy-per-recipient branch below.
            if (!isAdditionalMpopMessage) {
                // An existing row is reused as it is. Only when none exists does createMessage
                // build and save one, and it returns null when the body or sender is missing.
                val dbMsg = priorMessage ?: createMessage(groupId, message)

                if (dbMsg != null) {
                    //time to remove the error logging
                    val stripped = JidUtils.stripResource(stanza.getFrom().toString())
                    Timber.i("Removing: $stripped from error map as we've received a normal message from them")
                    // Any usable message clears the sender's entry in
                    // MessageProcessor.lastErrorSentTimes, keyed by bare JID, including when the
                    // row already existed.
                    MessageProcessor.lastErrorSentTimes.remove(stripped)
                }

                newMessage = dbMsg


                // Handle attachments - download as necessary
                if (newMessage != null) {
                    // A download starts only for an attachment without a local path, so an edit of
                    // a message whose file is already stored does not fetch it again.
                    if (newMessage.attachment != null) {
                        if (newMessage.attachment.local_path == null) {
                            Timber.i(
                                "[MSG-TRACK][%s] Stanza contains attachment. Kicking off download",
                                stanza.stanzaId
                            )
                            DownloadAttachmentTask(
                                newMessage,
                                attachmentHandler, preferences, messageRepository
                            )
                                .execute()
                        }
                    }
                } else {
                    // Reachable only when no prior row exists and createMessage returned null.
                    Timber.i("newMessage is null")
                    return
                }



                // Without a prior message this is a new message rather than an edit
                if (priorMessage == null) {
                    // A new message ends with a MessageReceivedEvent, and the edit handling below
                    // applies only to stanzas that match a stored row. dbMsg is the same object as
                    // newMessage, which was already checked non-null.
                    EventBus.getDefault().post(MessageReceivedEvent(dbMsg!!))
                    return
                }

                // Broadcast a message edit event to update UI
                val messageEditExtension = MessageExtensions.getMessageEditExtension(message)

                // A repeated stanza without an edit extension is logged and ignored, so redelivery
                // does not alter the stored row.
                if (messageEditExtension != null) {

                    // Reads the MPOP setting again instead of using mpopEnabled, so a change since
                    // stage two switches which edit path runs.
                    if (mpopService.isMPopEnabled()) {
                        val editedTime = messageEditExtension.editedTime
                        val body = message.body
                        // Every copy that shares the correlation id gets the new body, edited time
                        // and edited flag, and all are written in a single updateInTx transaction.
                        val messages =
                            messageRepository.getByCorrelationId(newMessage.correlation_id)

                        for (msg in messages) {
                            msg.body = body
                            msg.setEditedTime(editedTime)
                            msg.setEdited(true)
                        }
                        messageRepository.messageDao.updateInTx(messages)
                        EventBus.getDefault().post(MessageEditedEvent(newMessage))
                    } else {
                        // Legacy mode edits only the matched row, through the repository.
                        messageRepository.editMessage(
                            newMessage,
                            messageEditExtension.editedTime,
                            message.body
                        )
                        EventBus.getDefault().post(MessageEditedEvent(newMessage))
                    }
                } else {
                    Timber.i("Message Edit extension is null")
                    return
                }
            } else {
                // Group-action MPOP stanzas are skipped entirely, and nothing is stored for them.
                if (MessageExtensions.getGActionExtension(message) == null) {
                    // Have received an MPOP message. Need to create database entry to represent sent message
                    Timber.i("Received an MPOP message. Need to wrangle it so it looks like we sent it")
                    // If the mpop extension cannot be read as an object, the stanza is dropped
                    // without storing anything.
                    val extension =
                        message.getExtension(
                            "mpop",
                            "urn:xmpp:saltspace"
                        ) as MpopExtension?
                    if (extension != null) {

                        //Check that the dbMessage exists for this sender
                        //If not save it with this method
                        if (messageRepository.findByPacketAndRelated(
                                message.stanzaId,
                                JidUtils.stripResource(message.getFrom().toString())
                            ) == null
                        ) {
                            // A row for the sender's bare JID is saved only when none exists for
                            // this stanza id and sender, so redelivery does not duplicate it.
                            messageRepository.saveFromSmack(
                                JidUtils.stripResource(message.getFrom().toString()),
                                message
                            )
                        }

                        // One row is saved per recipient JID. newMessage ends up as the last
                        // recipient's row, and that is the row the attachment step below uses.
                        for (recipient in extension.jids) {
                            Timber.i("Received MPOP message for recipient: %s", recipient)
                            newMessage = messageRepository.saveFromSmack(recipient, message)

                            if (MessageExtensions.hasMetaExtension(message)) {
                                val metaExtension = MessageExtensions.getMetaExtension(message)
                                if (metaExtension != null) {
                                    // critical is copied from the meta extension. When a delivered
                                    // time is found by correlation id, it is applied, its receipt
                                    // is deleted and the row is updated.
                                    newMessage!!.critical = metaExtension.critical

                                    val deliveredTime =
                                        contactStore.getDeliveredTime(metaExtension.correlationId)

                                    if (deliveredTime != null) {
                                        newMessage!!.delivered_time = deliveredTime
                                        accountStore.deleteReceipt(metaExtension.correlationId)
                                        newMessage!!.update()
                                    }
                                }
                            }

                            // Without a prior message this is a new message rather than an edit
                            if (priorMessage == null) {
                                // New copies post one MpopMessageEvent per recipient. For a prior
                                // match, requireNonNull throws if the edit extension is missing,
                                // and the outer catch then ends processing for the remaining
                                // recipients.
                                EventBus.getDefault().post(MpopMessageEvent(recipient, newMessage!!))
                            } else {
                                Objects.requireNonNull(MessageExtensions.getMessageEditExtension(message))
                                EventBus.getDefault().post(MessageEditedEvent(newMessage!!))
                            }
                        }

                        // Handle attachments
                        if (newMessage != null) {
                            // Only the last saved copy is checked, so at most one download starts
                            // per MPOP stanza.
                            if (newMessage!!.attachment != null) {
                                if (newMessage!!.attachment.local_path == null) {
                                    Timber.i(
                                        "[MSG-TRACK][%s] Stanza contains attachment. Kicking off download",
                                        stanza.stanzaId
                                    )
                                    DownloadAttachmentTask(
                                        newMessage!!,
                                        attachmentHandler, preferences, messageRepository
                                    )
                                        .execute()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from any save or event step are logged and the stanza is dropped; rows
            // already saved by earlier steps stay in the database.
            Timber.e(e, stanza.stanzaId, "Had an issue processing a received message")
            return
        }
    }


    /**
     * Builds and saves a Message2 for an incoming stanza and returns it, or returns null when the
     * body or sender is missing. Side effects happen in this order: delivery notification,
     * optional attachment row, duplicate deletion, then the save.
     */
    fun createMessage(groupId: String?, message: Message): Message2? {
        // The combined check only gives a distinct log line; each field is also checked separately
        // below.
        if (message.body == null && message.from == null) {
            Timber.i("HandleMessage returning null. Message body and from both null")
            return null
        }
        if (message.body == null) {
            Timber.i("HandleMessage returning null. Message body is null")
            return null
        }
        if (message.from == null) {
            Timber.i("HandleMessage returning null. Message from is null")
            return null
        }
        if (message.stanzaId != null) {
            // The delivery notification is sent before the row is saved, so the sender is still
            // notified if a later step in this method throws.
            deliveryNotifier.notifyMessageDelivered(message.stanzaId)
        }

        // Prepare contact display fields
        val from = JidUtils.stripResource(message.getFrom().toString())

        // Create separate message to save to database
        val dbMessage = Message2()
        dbMessage.created_time = Date()

        // group_jid is set even when no local group matches; the group relation is attached only
        // for a known group.
        if (groupId != null) {
            Timber.v(message.stanzaId, "GroupId not null so setting on the dbMsg")
            dbMessage.group_jid = groupId
            val group = groupRepository.findGroupByJid(groupId)
            if (group != null) {
                dbMessage.setGroup(group)
            }
        }
        dbMessage.related_jid = from
        dbMessage.setOutgoing(false)


        // Correlation id precedence is the group chat extension's id, else the stanza id, and both
        // are overridden by a meta extension below. A stanza carrying all three keeps the meta
        // value.
        dbMessage.correlation_id =
            GroupChatExtension.getCorrelationId(message) ?: message.stanzaId
        dbMessage.packet_id = message.stanzaId
        // Sticker markers are removed, so 'hi!sticker!' is stored as 'hi'; an empty body is kept
        // unchanged.
        dbMessage.setBody(
            if (message.body != null && message.body.isNotEmpty())
                message.body.replace("!sticker!", "").replace("!sticker¡", "")
            else
                message.body
        )

        // Group-action messages get a body that names the actor, using the contact's friendlyName
        // when known and the bare JID otherwise. Action types other than the three listed keep the
        // received body.
        if (MessageExtensions.hasGActionExtension(message)) {
            val event = MessageExtensions.getGActionExtension(message)
            val contact = contactRepository.findContactByJid(from)
            event?.type?.let { action ->
                // Prefer the local contact name
                val name = if (contact != null) contact.friendlyName else from

                when (action) {
                    "screenshot" -> {
                        // Use the server provided message if set, else use localised default
                        if (message.body.isEmpty() || message.body == resources.getString(R.string.icn_screenshot_you)) {
                            // Server text is kept unless it is empty or equals the generic
                            // localised string; in those cases the variant that names the actor
                            // replaces it.
                            dbMessage.setBody(resources.getFormattedString(R.string.icn_screenshot_other_user, name))
                        }
                    }
                    "recording" -> {
                        // A recording action always replaces the body, whatever the server sent.
                        dbMessage.setBody(resources.getFormattedString(R.string.icn_recording, name))
                    }
                    "forward" -> {
                        // Use the server provided message if set, else use localised default
                        if (message.body.isEmpty() || message.body == resources.getString(R.string.forwarded_a_message)) {
                            // Forward actions follow the same rule as screenshots: empty or
                            // generic text is replaced by the variant that names the actor.
                            dbMessage.setBody(resources.getFormattedString(R.string.user_forwarded_message, name))
                        }
                    }
                }
            }
        }

        // -1 means no burn, and the startup burn query selects only positive delays.
        dbMessage.setBurn_delay(-1)
        dbMessage.setDelivered_time(Date())
        dbMessage.setGroup_event(MessageExtensions.hasGActionExtension(message))
        // sent_time uses the XEP-0203 delay stamp for delayed delivery and falls back to the
        // current time.
        val delay = message.getExtension("delay", "urn:xmpp:delay") as DelayInformation?
        dbMessage.setSent_time(delay?.stamp?: Date())

        val burn = message.getExtension("burn", "urn:xmpp:saltim:burn") as BurnExtension?
        if (burn != null) {
            // Only a positive burn time replaces the -1 default; zero or negative values leave the
            // message unburnable.
            val millis = burn.burnTime
            if (millis > 0) {
                dbMessage.setBurn_delay(millis)
            }
        }

        val event = message.getExtension("event", "urn:xmpp:saltim:event") as EventExtension?
        if (event != null && event.type == "") {
            // This only raises the number_of_devices_changed preference flag; the stanza is still
            // stored like any other message.
            preferences.putBoolean("number_of_devices_changed", true)
        }

        val forwarded = message.getExtension("forwarded", "urn:xmpp:saltim:forwarded") as ForwardedExtension?
        if (forwarded != null) {
            // Forwarded messages keep the original sender, sender name and channel name from the
            // extension.
            dbMessage.setForwarded(true)
            dbMessage.setSender(forwarded.sender)
            dbMessage.setSender_name(forwarded.senderName)
            dbMessage.setChannel_name(forwarded.channelName)
        }

        if (message.hasExtension("attachment-ex", "urn:xmpp:saltspace")) {
            // hasExtension was true, so the !! below assumes getExtension returns the object. If
            // it does not, the NullPointerException reaches processStanza's catch and nothing is
            // saved.
            val attachment =
                message.getExtension("attachment-ex", "urn:xmpp:saltspace") as AttachmentEx?

            val thumbnail: ByteArray?
            if (attachment!!.thumbnail != null) {
                // Base64.decode throws IllegalArgumentException on malformed input, which also
                // aborts the save through processStanza's catch.
                thumbnail = Base64.decode(attachment.thumbnail, Base64.DEFAULT)
            } else {
                thumbnail = null
            }
            Timber.d("Incoming message has attachment of size: " + attachment.size + " bytes")

            // The attachment row is created before the message is saved, and only its id is linked
            // to the message.
            val id = attachmentFactory.createAttachment(
                attachment.type,
                thumbnail,
                attachment.url,
                attachment.key,
                attachment.size.toInt(),
                null,
                attachment.filename
            )
            dbMessage.setAttachment(id)
        }

        if (message.thread != null) {
            dbMessage.setThread_id(message.thread)
        }

        // Meta extension values override the correlation id set earlier and add the handle and
        // critical flag.
        if (MessageExtensions.hasMetaExtension(message)) {
            val metaExtension = MessageExtensions.getMetaExtension(message)
            if (metaExtension != null) {
                dbMessage.handle = metaExtension.handle
                dbMessage.correlation_id = metaExtension.correlationId
                dbMessage.critical = metaExtension.critical
            }
        }

        // A body that contains the current full JID from JidHolder marks an unread mention; the
        // body was checked non-null at the top.
        if (message.body.contains(JidHolder.getFullJid())) {
            dbMessage.setUnreadMention(true)
        }

        // composed_time falls back to the current time when the sender gives none.
        val composed = message.getExtension("composed", "urn:xmpp:saltim:created") as ComposedExtension?
        if (composed != null) {
            dbMessage.composed_time = composed.composedTime
        } else {
            dbMessage.composed_time = Date()
        }

        // Ensure that this message does not already exist in the DB
        val duplicateQuery = DatabaseManager.getMessageDao().queryBuilder()
        // Rows with the same packet id and the same sender are deleted so the new row replaces
        // them; rows that share the packet id but come from another sender are kept.
        duplicateQuery.where(MessageDao.Properties.Packet_id.eq(dbMessage.packet_id))
        val messageList = duplicateQuery.list() as List<Message2>
        for (chatMessage in messageList) {
            if (chatMessage.related_jid != dbMessage.related_jid) {
                continue
            }
            Timber.e("Non-Unique packetId attempting insertion. Message from: " + chatMessage.related_jid)
            DatabaseManager.getMessageDao().delete(chatMessage)
        }

        // Save to the DB
        messageRepository.saveMessage(dbMessage)
        Timber.i("handleMessage() reaches conclusion. newMessage.packetId: %s", dbMessage.packet_id)
        // Returns the entity just saved, which processStanza then uses for the attachment download
        // and for events.
        return dbMessage
    }
}
