/*
 * Gathers diagnostics for Firebase Crashlytics: it enables collection tagged with the device's
 * user id, and it writes warning-level summaries of groups and of unsent outgoing messages to
 * Timber. syncCrashReportingUserId works asynchronously on the IO scope held by
 * diagnosticsProvider. The two log methods query the repositories synchronously on the calling
 * thread.
 */
package app.diagnostics

import app.calls.ContactRepository
import app.calls.GroupRepository
import kotlinx.coroutines.launch
import app.messages.MessageRepository
import app.device.DeviceService
import app.device.PreferenceService
import app.util3.JidUtils
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashReportSummary(
    private val deviceService: DeviceService,
    private val preferenceService: PreferenceService,
    private val jidUtils: JidUtils,
    val diagnosticsProvider: DiagnosticsScopeHolder,
    private val chatService: MessageRepository,
    private val contactService: ContactRepository,
    private val broadcastChannelService: GroupRepository
) {
    /**
     * The user id is read on the caller's thread before the coroutine starts, and only the
     * Crashlytics calls run inside the launched job.
     */
    fun syncCrashReportingUserId() {
        val crashReportingUserId = deviceService.getUserId()
        val crashlytics = FirebaseCrashlytics.getInstance()
        val scope = diagnosticsProvider.appIOScope
        scope.launch {
            crashlytics.setCrashlyticsCollectionEnabled(true)
            setCrashlyticsUserId(crashReportingUserId, crashlytics)
            Timber.i("crash logging enabled")
        }
    }

    private fun setCrashlyticsUserId(userId: String, crashlytics: FirebaseCrashlytics) {
        crashlytics.setUserId(userId)
    }

    /**
     * Every group, broadcast or not, counts toward the total, and each group then gets one line
     * labelled by its broadcast flag, all in a single warning.
     */
    fun logBroadcastChannels() {
        val myBroadcastChannels: List<Group> = broadcastChannelService.getAllGroups()
        val stringBuilder = StringBuilder()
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
        // Each related_jid among the undelivered sent messages gets its own query below, so this
        // set removes repeats and one query runs per conversation.
        val distinctRelatedJids = HashSet<String?>()
        val sortedQueuedMessages: MutableMap<String, ArrayList<Message2>> = HashMap()

        if (queuedMessages.isNotEmpty()) {
            for(msg in queuedMessages) {
                distinctRelatedJids.add(msg.related_jid)
            }
            for(relJid in distinctRelatedJids) {
                val queryBuilder = chatService.messageDao.queryBuilder()
                // Re-selects outgoing messages with neither sent nor delivered time for this JID,
                // oldest composed first; relJid must be non-null here, since the !! throws
                // otherwise.
                queryBuilder.where(
                    MessageDao.Properties.Sent_time.isNull(),
                    MessageDao.Properties.Outgoing.eq(true),
                    MessageDao.Properties.Related_jid.eq(relJid!!),
                    MessageDao.Properties.Delivered_time.isNull()
                )
                queryBuilder.orderAsc(MessageDao.Properties.Composed_time)
                val messages = queryBuilder.list()
                // The map is keyed by JID, so the total in the header below counts conversations,
                // not messages.
                sortedQueuedMessages[relJid] = ArrayList(messages)
            }
        }

        val filteredQueuedMessages: MutableMap<String, ArrayList<Message2>> = mutableMapOf()
        // Conversations whose JID jidUtils.isExcludedJid accepts are dropped before counting.
        sortedQueuedMessages.forEach { (k, v) ->
            if (!jidUtils.isExcludedJid(k)) {
                filteredQueuedMessages[k] = v
            }
        }

        val stringBuilder = StringBuilder()
        stringBuilder.append("Queued-Messages -> Total Count: ${filteredQueuedMessages.size}")
        stringBuilder.append("\n")
        filteredQueuedMessages.entries.forEach { entry ->
            val contact: Contact? = contactService.findContactByJid(entry.key)
            // For example, three queued messages for one JID give a count of 3.
            val count: Int = filteredQueuedMessages[entry.key].let { it?.size } ?: 0
            // JIDs with no known contact still count toward the total above but get no line of
            // their own.
            if (contact != null) {
                stringBuilder.append("There are $count queued messages for ${entry.key} (${contact.friendlyName})")
                stringBuilder.append("\n")
            }
        }
        Timber.w("[CRASH-REPORTING] $stringBuilder")
    }

}
