/*
 * Sends "burn" stanzas that ask other devices to delete chat messages or call logs, then deletes
 * the matching local records and posts EventBus events so the UI can refresh. The public burn
 * methods build a BurnExtension for a contact, a group or everything, and route every stanza
 * through sendBurnMessage. When MPoP is enabled, copies also go to the account's MPoP jids and
 * carry the contact's jid as contactJid. Local deletion happens after the stanzas are handed to
 * the sender, not after any delivery confirmation.
 */
package app.burn

import android.widget.Toast
import app.calls.CallManager2
import app.calls.ConferenceParticipantHelper
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.chat.MessageSender
import app.groupchat.RecipientResolver
import app.messages.MessageRepository
import app.messaging.MessageSender as MailerService
import app.messaging.MpopService
import chat.ext.BurnExtension
import chat.ext.GroupChatExtension
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import app.events.BroadcastEvents
import events.CallEndEvent
import events.ContactMessagesBurnedEvent
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.Message
import app.device.PreferenceService
import fenvotor.com.saltim.R
import app.adapters.ChatMessageAdapter
import timber.log.Timber
import app.util3.JidUtils
import org.jxmpp.jid.impl.JidCreate

/**
 * The methods use contactRepository for recent contacts and call logs, contactService and
 * groupMemberService to look up contacts and groups, messageStore to delete messages, and mailer
 * only when a stanza is too large to send.
 */
class MessageBurner(
    private val database: JidUtils,
    private val mpopService: MpopService,
    val contactService: ContactRepository,
    val mailerService: MailerService,
    private val messageService : ChatMessageAdapter,
    val preferenceService: PreferenceService,
    val groupChatPolicy: ConferenceParticipantHelper,
    val contactRepository: CallManager2,
    val groupMemberService: GroupRepository,
    val messageStore: MessageRepository,
    val mailer: MessageSender,
    private val groupChatService: RecipientResolver) {

    /**
     * Each burnContact deletes that contact's call logs and posts CallEndEvent; the logs of
     * conference calls and of unknown contacts go with the last.
     */
    fun burnAllContacts() {
        contactRepository.getRecentContacts().forEach {
            burnContact(it)
        }
        contactRepository.callDao.deleteAll()
    }

    /**
     * Both branches collect the visible contacts' jids and then all group jids, and burn each one
     * with localOnly set to true. With MPoP enabled, burnConversation also notifies the contact's
     * other jids and the MPoP jids. Without it, burnConversationLocal notifies only the
     * conversation jid itself.
     */
    fun burnAllConversations() {
        if (preferenceService.isMPopEnabled()) {
            val contacts = ArrayList<String>()
            contactService.getVisibleContacts().mapTo(contacts) { it.jid }
            groupMemberService.getAllGroups().mapTo(contacts) { it.jid }
            contacts.forEach {
                burnConversation(it, true)
            }
            EventBus.getDefault().post(BroadcastEvents.AllConversationsBurned())
            Toast.makeText(SaltIMApplication.AppHelper.getInstance().applicationContext, SaltIMApplication.AppHelper.getInstance().applicationContext.getString(R.string.gc_burnallmessages), Toast.LENGTH_SHORT).show()
        } else {
            val contacts = ArrayList<String>()
            contactService.getVisibleContacts().mapTo(contacts) { it.jid }
            groupMemberService.getAllGroups().mapTo(contacts) { it.jid }
            contacts.forEach {
                burnConversationLocal(it, true)
            }
            EventBus.getDefault().post(BroadcastEvents.AllConversationsBurned())
            Toast.makeText(SaltIMApplication.AppHelper.getInstance().applicationContext, SaltIMApplication.AppHelper.getInstance().applicationContext.getString(R.string.gc_burnallmessages), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * One builder is reused for every stanza. contactJid is set only before the MPoP loop, so the
     * stanzas sent to the contact's own jids carry no contactJid.
     */
    fun burnContactConversations(contact: Contact) {

        val messageBuilder = BurnExtension.Builder()
        messageBuilder.type = "message"

        for(jid in contact.jids) {
            sendBurnMessage(messageBuilder.build(), jid, null)
        }

        for (mpop in getMpopContacts()) {
            messageBuilder.contactJid = contact.jid
            sendBurnMessage(messageBuilder.build(), mpop, null)
        }

        Timber.d("The P2P messages have been burned")
        try {
            // A ContactDoesNotExistException is only printed, so the group burns and the event
            // below still run for an unknown contact.
            messageStore.deleteContactMessages(contact.jid)
        } catch (e: ContactDoesNotExistException) {
            e.printStackTrace()
        }

        // Every group-member row whose jid is this contact's jid yields a "groupchat" burn with
        // deleteRemote set. It goes to each of the contact's jids and is tagged with that group's
        // jid. Group messages are not deleted locally here.
        val queryBuilder = DatabaseManager.getGroupMemberDao().queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.Jid.eq(contact.jid))
        queryBuilder.list().forEach {
            val groupMessageBuilder = BurnExtension.Builder()
            groupMessageBuilder.type = "groupchat"
            groupMessageBuilder.groupJid = groupMemberService.getGroupJidIfExists(it.group_jid)
            groupMessageBuilder.deleteRemote = true

            for(jid in contact.jids) {
                sendBurnMessage(groupMessageBuilder.build(), jid, groupMemberService.getGroupJidIfExists(it.group_jid))
            }

            Timber.d("My group messages were burnt for %s", it.jid)
        }

        EventBus.getDefault().post(ContactMessagesBurnedEvent())
    }

    /**
     * Calls burnCallLogs once for each of the contact's jids, then once for each MPoP jid with the
     * contact's jid passed as mpopJid. Each call posts its own CallEndEvent.
     */
    fun burnContact(contact: Contact) {
        for(jid in contact.jids) {
            burnCallLogs (jid, null)
        }

        for(mpop in mpopService.getMpopJids()) {
            burnCallLogs(mpop, contact.jid)
        }
    }


    /**
     * When isPlainJid is false, the value is handled as a contact jid; otherwise it is handled as
     * a group. deleteRemote takes the localOnly value in both branches.
     */
    fun burnConversation(jidOrGroupJid: String, localOnly: Boolean) {
        if(!RecipientResolver.isPlainJid(jidOrGroupJid)) {
            val messageBuilder = BurnExtension.Builder()
            messageBuilder.type = "message"
            messageBuilder.deleteRemote = localOnly
            val managedContact = contactService.findContactByJid(jidOrGroupJid)

            managedContact?.let {

                for (jid in it.jids) {
                    sendBurnMessage(messageBuilder.build(), jid, null)
                }
            }

            // For each MPoP jid, contactJid is set only when the contact was found. For an unknown
            // jid, the MPoP copies go out without it.
            for (mpop in mpopService.getMpopJids()) {
                managedContact?.let {
                    messageBuilder.contactJid = it.jid
                }
                sendBurnMessage(messageBuilder.build(), mpop, null)
            }

            try {
                messageStore.deleteContactMessages(jidOrGroupJid)
            } catch(e: ContactDoesNotExistException) {
                Timber.e("Asked to burn a conversation for an unknown contact : $jidOrGroupJid")
            }
        } else {
            // groupJid may be null when no group matches. The query then filters on a null
            // Group_jid.
            val groupJid = groupMemberService.getGroupJidIfExists(jidOrGroupJid)

            // Get the related jids
            val queryBuilder = DatabaseManager.getMessageDao().queryBuilder()
            queryBuilder.where(MessageDao.Properties.Group_jid.eq(groupJid))
            queryBuilder.where(MessageDao.Properties.Outgoing.eq(true))
            val records = queryBuilder.list()

            // The set removes duplicate recipients. For example, outgoing rows with related_jid a,
            // b and a produce two stanzas, one to a and one to b.
            val jids = HashSet<String>()

            if(records !== null && records.isNotEmpty()) {
                for (q in records) {
                    jids.add(q.related_jid)
                }
            }

            if(mpopService.isMPopEnabled()) {
                for (jid in mpopService.getMpopJids()) {
                    jids.add(jid)
                }
            }

            var anyMessagesSent = false
            for (jid in jids) {

                val messageBuilder = BurnExtension.Builder()
                messageBuilder.type = "groupchat"
                messageBuilder.groupJid = groupJid
                messageBuilder.deleteRemote = localOnly

                sendBurnMessage(messageBuilder.build(), jid, groupJid)
                anyMessagesSent = true
            }

            // Nothing is deleted locally unless at least one stanza was sent. A group with no
            // outgoing messages, and no MPoP jids, keeps its messages.
            if(anyMessagesSent) {
                if (groupJid != null) {
                    // The original string is passed here, not the resolved groupJid.
                    messageStore.deleteOutgoingForGroup(jidOrGroupJid)
                } else {
                    try {
                        messageStore.deleteContactMessages(jidOrGroupJid)
                    } catch(e: ContactDoesNotExistException) {
                        Timber.e("Asked to burn a conversation for an unknown contact : $jidOrGroupJid")
                    }
                }
            }
        }
    }

    /**
     * This matches burnConversation, except that contact burns go only to the given jid and group
     * burns skip the MPoP jids.
     */
    fun burnConversationLocal(jidOrGroupJid: String, localOnly: Boolean) {
        if(!RecipientResolver.isPlainJid(jidOrGroupJid)) {
            val messageBuilder = BurnExtension.Builder()
            messageBuilder.type = "message"
            messageBuilder.deleteRemote = localOnly

            sendBurnMessage(messageBuilder.build(), jidOrGroupJid, null)

            try {
                messageStore.deleteContactMessages(jidOrGroupJid)
            } catch(e: ContactDoesNotExistException) {
                Timber.e("Asked to burn a conversation for an unknown contact : $jidOrGroupJid")
            }
        } else {
            val groupJid = groupMemberService.getGroupJidIfExists(jidOrGroupJid)

            // Get the related jids
            val queryBuilder = DatabaseManager.getMessageDao().queryBuilder()
            queryBuilder.where(MessageDao.Properties.Group_jid.eq(groupJid))
            queryBuilder.where(MessageDao.Properties.Outgoing.eq(true))
            val records = queryBuilder.list()

            val jids = HashSet<String>()

            if(records !== null && records.isNotEmpty()) {
                for (q in records) {
                    jids.add(q.related_jid)
                }
            }

            var anyMessagesSent = false
            for (jid in jids) {

                val messageBuilder = BurnExtension.Builder()
                messageBuilder.type = "groupchat"
                messageBuilder.groupJid = groupJid
                messageBuilder.deleteRemote = localOnly

                sendBurnMessage(messageBuilder.build(), jid, groupJid)
                anyMessagesSent = true
            }

            if(anyMessagesSent) {
                if (groupJid != null) {
                    messageStore.deleteOutgoingForGroup(jidOrGroupJid)
                } else {
                    try {
                        messageStore.deleteContactMessages(jidOrGroupJid)
                    } catch(e: ContactDoesNotExistException) {
                        Timber.e("Asked to burn a conversation for an unknown contact : $jidOrGroupJid")
                    }
                }
            }
        }
    }

    /**
     * When mpopJid is given, it is both the stanza's contactJid and the key for the local delete.
     * For example, burnCallLogs(mpopJid = M, contact jid C) sends to M but deletes C's call logs.
     */
    private fun burnCallLogs(jid: String, mpopJid: String?) {

        val messageBuilder = BurnExtension.Builder()
        messageBuilder.type = "call"

        mpopJid?.let {
            messageBuilder.contactJid = it
        }

        val mpop = jid
        Timber.v("burn all logs " + mpop)

        sendBurnMessage(messageBuilder.build(), mpop, null)

        contactRepository.deleteByJid(mpopJid ?: jid)

        EventBus.getDefault().post(CallEndEvent())
    }

    fun getMpopContacts(): ArrayList<String> {
        return mpopService.getMpopJids()
    }


    /**
     * The stanza is always a chat-type Message addressed to jid. The group extension is added only
     * when groupJid is non-null.
     */
    fun sendBurnMessage(burnExtension: BurnExtension, jid: String, groupJid: String?) {
        Timber.v("Sending burn to " + jid)
        val message = Message(JidCreate.from(jid), Message.Type.chat)
        message.addExtension(burnExtension)

        // Add groupjid specific param
        groupJid?.let {
            message.addExtension(GroupChatExtension(it))
        }

        // The size check uses the character length of the serialized XML.
        val byteCount = message.toXML().length.toLong()

        Timber.i("[MSG-TRACK][${message.stanzaId}] attempting to send smack message")
        Timber.v("Attempting to send stanza of size: $byteCount bytes")

        // Stanzas longer than 1,500,000 are never sent. Any stored message with the same stanza id
        // has its event posted, and MessageTooLargeEvent tells listeners.
        if (byteCount > 1500000L) {
            Timber.i("[MSG-TRACK][${message.stanzaId}] message is too large. byteCount ($byteCount) limit (1500000)")
            Timber.v("Stanza is too large, not sending. Deleting message from DB")

            Timber.i("[MSG-TRACK][${message.stanzaId}] Deleting from DB as it is too large.")
            val messageRepository = mailer.messageRepository
            val storedMessage = messageRepository.findFirstByPacketId(message.stanzaId)
            storedMessage?.let {
                messageRepository.postMessageEvent(it.correlation_id)
            }
            EventBus.getDefault().post(BroadcastEvents.MessageTooLargeEvent())
        } else {
            Timber.d("Sending stanza of size: $byteCount bytes")
            val stanzaSender = SaltIMApplication.AppHelper.getInstance()
                .stanzaSender
            // With no stanza sender available, the stanza is only logged and dropped; nothing here
            // retries it.
            if(stanzaSender != null) {
                Timber.i("[MSG-TRACK][${message.stanzaId}] sending via connection manager")
                stanzaSender.sendStanza(message)
            } else {
                Timber.i("[MSG-TRACK][${message.stanzaId}] connection manager not available to send smack message")
            }
        }
    }
}
