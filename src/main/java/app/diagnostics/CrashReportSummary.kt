package app.diagnostics

import app.calls.ContactRepository
import app.calls.GroupRepository
import app.groupinfo.dialogs.launch
import app.messages.MessageRepository
import app.services.DeviceService
import app.services.PreferenceService
import app.util.JidUtils
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import k6.g_2
import timber.log.Timber

class CrashReportSummary(
    private val deviceService: DeviceService,
    private val preferenceService: PreferenceService,
    private val jidUtils: JidUtils,
    private val diagnosticsProvider: DiagnosticsScopeHolder,
    private val chatService: MessageRepository,
    private val contactService: ContactRepository,
    private val broadcastChannelService: GroupRepository
) {
    fun syncCrashReportingUserId() {
        // Read before launching, so the coroutine uses the id current at call time.
        val crashReportingUserId = deviceService.getUserId()
        // A missing component throws here, on the caller's thread, before anything is launched.
        val crashlytics = d6.d_2.c().b(g_2::class.java)
            ?: throw NullPointerException("FirebaseCrashlytics component is not present.")
        val scope = diagnosticsProvider.appIOScope
        launch(scope) {
            // Collection is switched on before the user id is set.
            crashlytics.a(true)
            setCrashlyticsUserId(crashReportingUserId, crashlytics)
            Timber.i("crash logging enabled")
        }
    }

    private fun setCrashlyticsUserId(userId: String, crashlytics: g_2) {
        val metadata = crashlytics.a.g.d
        val sanitizedUserId = p6.b_2.a(1024, userId)
        // Only store and persist the id when it differs from the current one
        val changed = synchronized(metadata.f) {
            if (sanitizedUserId == metadata.f.reference) {
                false
            } else {
                metadata.f.set(sanitizedUserId, true)
                true
            }
        }
        if (changed) {
            // Runs outside the lock and only when the stored id was replaced.
            metadata.b.a(p6.h_2(metadata))
        }
    }

    fun logBroadcastChannels() {
        val myBroadcastChannels: List<Group> = broadcastChannelService.getAllGroups()
        val stringBuilder = StringBuilder()
        // Counts every group, including plain group chats; an empty list logs only "total count:
        // 0".
        stringBuilder.append("Broadcast-Channels total count: ${myBroadcastChannels.size}")
        stringBuilder.append("\n")
        for (channel in myBroadcastChannels) {
            if (channel.broadcast) {
                stringBuilder.append("Broadcast-Channels channel name: ${channel.name} with JID ${channel.jid}")
            } else {
                stringBuilder.append("Broadcast-Channels group chat name: ${channel.name} with JID ${channel.jid}")
            }
            stringBuilder.append("\n")
        }
        Timber.w("[CRASH-REPORTING] $stringBuilder")
    }

    fun logQueuedMessages() {
        val queuedMessages: List<Message2> = chatService.undeliveredSent
        val distinctRelatedJids = HashSet<String?>()
        val sortedQueuedMessages: MutableMap<String, ArrayList<Message2>> = HashMap()

        if (queuedMessages.isNotEmpty()) {
            for(msg in queuedMessages) {
                distinctRelatedJids.add(msg.related_jid)
            }
            // Each related jid gets its own query, ordered by composed time ascending.
            for(relJid in distinctRelatedJids) {
                val queryBuilder = chatService.messageDao.queryBuilder()
                queryBuilder.a.a(
                    MessageDao.Properties.Sent_time.e(),
                    MessageDao.Properties.Outgoing.a(true),
                    MessageDao.Properties.Related_jid.a(relJid!!),
                    MessageDao.Properties.Delivered_time.e()
                )
                queryBuilder.h(" ASC", MessageDao.Properties.Composed_time)
                val messages = queryBuilder.e()
                sortedQueuedMessages[relJid] = ArrayList(messages)
            }
        }

        val filteredQueuedMessages: MutableMap<String, ArrayList<Message2>> = mutableMapOf()
        sortedQueuedMessages.forEach { (k, v) ->
            if (!jidUtils.isExcludedJid(k)) {
                filteredQueuedMessages[k] = v
            }
        }

        val stringBuilder = StringBuilder()
        // Counts conversations, not messages: 3 queued messages across 2 jids logs "Total Count:
        // 2".
        stringBuilder.append("Queued-Messages -> Total Count: ${filteredQueuedMessages.size}")
        stringBuilder.append("\n")
        filteredQueuedMessages.entries.forEach { entry ->
            val contact: Contact? = contactService.findContactByJid(entry.key)
            val count: Int = filteredQueuedMessages[entry.key].let { it?.size } ?: 0
            // Jids with no known contact still count in the total but get no line of their own.
            if (contact != null) {
                stringBuilder.append("There are $count queued messages for ${entry.key} (${contact.friendlyName})")
                stringBuilder.append("\n")
            }
        }
        Timber.w("[CRASH-REPORTING] $stringBuilder")
    }

}
