/*
 * Moves all locally stored account data to a new server domain. One background coroutine first
 * rewrites the current user's jid. It then rewrites the stored jids of contacts, messages, group
 * members, group creators and conference participants, and writes each table back in a batch.
 * After that it empties the unsent stanza, pre-key and Olm tables and reloads the profile.
 * Completion and config refresh events are posted only after all these steps.
 */
package app.ixrolix

import android.content.Context

import app.calls.ConferenceParticipantHelper
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.chat.JidHolder
import app.eventbus.ConfigRefreshEvent
import app.events.EventBusService
import app.messages.MessageRepository
import app.messages.mapper.MessageMapper
import app.profile.AppConfig
import events.RehomeCompleteEvent
import app.scope.AppIOScope

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Service that manages re-homing to a new domain
 */
class IxrolixService(
    private val context: Context?,
    private val appIOScope: AppIOScope,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val groupMemberRepository: GroupMemberRepository,
    private val groupRepository: GroupRepository,
    private val conferenceRepository: ConferenceParticipantHelper,
    private val eventBusService: EventBusService
) {
    var pending = false
    companion object {
        private fun rewriteJidDomain(jid: String?, newDomain: String): String? {
            // Null or empty jids pass through unchanged, so nullable columns stay null.
            if (jid.isNullOrEmpty()) {
                return jid
            }
            // A jid without "@" has no domain to swap and is returned as is.
            if (!jid.contains("@")) {
                return jid
            }
            val parts = jid.split("@")
            return "${parts[0]}@$newDomain"
        }
    }

    fun startIxrolix(newDomain: String, newHost: String) {
        // The call returns at once, and the steps below run in order inside one coroutine on the
        // IO scope.
        appIOScope.launch {
            Timber.i("Rehoming with new domain: $newDomain and new host: $newHost")

            // update current jid
            val oldXmppDomain = AppConfig.getXmppDomain()
            // Every occurrence of the old XMPP domain in the user jid is replaced. jidUser must
            // already be set, or the !! throws inside the coroutine.
            JidHolder.instance.jidUser =
                JidHolder.instance.jidUser!!.replace(oldXmppDomain, newDomain)

            //replace contacts jids
            val contacts = contactRepository.contactDao.loadAll()
            contacts.forEach {
                // Stored jids are rewritten with newHost, while the user jid above uses newDomain.
                it.jid = rewriteJidDomain(it.jid, newHost)
            }
            Timber.i("Re-homing ${contacts.size} contacts")
            contactRepository.contactDao.updateInTx(*contacts.toTypedArray())

            //replace message jids
            val messages = messageRepository.messageDao.loadAll()
            // related_jid is rewritten before it is compared with the full jid, so the outgoing
            // check sees the new-host form. Messages that were sent but never delivered are handed
            // to resetMessages.
            messages.forEach {msg ->
                msg.related_jid = rewriteJidDomain(msg.related_jid, newHost)
                if (msg.sent_time != null && msg.delivered_time == null) {
                    messageRepository.resetMessages(MessageMapper.map(msg))
                }
                if (msg.related_jid == JidHolder.getFullJid()) {
                    msg.outgoing = true
                }
            }
            Timber.i("Re-homing ${messages.size} messages")
            messageRepository.updateMessages(*messages.toTypedArray())

            //replace group member jids
            val groupMembers = groupMemberRepository.groupMemberDao.loadAll()
            groupMembers.forEach {
                it.jid = rewriteJidDomain(it.jid, newHost)
            }
            Timber.i("Re-homing ${groupMembers.size} group members")
            groupMemberRepository.groupMemberDao.updateInTx(*groupMembers.toTypedArray())

            //replace group creator jids
            val groups = groupRepository.getAllGroups()
            groups.forEach {
                it.creatorJid = rewriteJidDomain(it.creatorJid, newHost)
                // Besides the creator jid, each group's cached members are reset, since the member
                // rows were just rewritten.
                it.resetMembers()
            }
            Timber.i("Re-homing ${groups.size} groups")
            groupRepository.groupDao.updateInTx(*groups.toTypedArray())


            //replace conference participant jids
            val conferenceParticipant = conferenceRepository.participantDao.loadAll()
            conferenceParticipant.forEach {
                it.jid = rewriteJidDomain(it.jid, newHost)
            }
            Timber.i("Re-homing ${conferenceParticipant.size} conference participants")
            conferenceRepository.participantDao.updateInTx(*conferenceParticipant.toTypedArray())

            //delete The unsent stanzas
            DatabaseManager.getUnsentStanzaDao().deleteAll()
            DatabaseManager.getDBPreKeyDao().deleteAll()
            DatabaseManager.getDBSignedPreKeyDao().deleteAll()
            DatabaseManager.getOlmSessionRecordDao().deleteAll()
            DatabaseManager.getOlmAccountRecordDao().deleteAll()

            //reload profile
            (context as SaltIMApplication).loadProfile()

            // Events are posted last, so listeners only see data that has already been rewritten.
            eventBusService.post(RehomeCompleteEvent())
            eventBusService.post(ConfigRefreshEvent())
        }
    }

}
