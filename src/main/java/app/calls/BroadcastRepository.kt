package app.calls

import org.greenrobot.eventbus.EventBus
import prefs.PreferenceStore
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.GroupDao
import chat.ChatSummary
import timber.log.Timber
import app.events.BroadcastEvents

class BroadcastRepository(
    val groupRepository: GroupRepository,
    val attachmentRepository: AttachmentRepository) {
    val broadcastDao: BroadcastMessageDao = DatabaseManager.getBroadcastMessageDao()

    val broadcastMessageDao: BroadcastMessageDao
        get() = broadcastDao

    fun getUnreadCount(): Long = countUnread()

    fun countUnread(): Long {
        val builder = broadcastDao.queryBuilder()
        builder.where(BroadcastMessageDao.Properties.Outgoing.eq(false))
        builder.where(BroadcastMessageDao.Properties.State.notEq("read"))
        val unreadBroadcasts = builder.list()

        // A null or empty result counts as zero.
        return if (unreadBroadcasts.isNullOrEmpty())
            0
        else {
            val isForeground = SaltIMApplication.isForeground
            val myHandle = PreferenceStore.getString("identity_handle", "")
            val iet = unreadBroadcasts.iterator()
            // Rows are removed through the iterator, so the list's final size is the count. A
            // message with no group is dropped before the sender check.
            while (iet.hasNext()) {
                val message = iet.next()

                // Exclude broadcasts where there are no broadcast chats
                val broadcastGroup = groupRepository.findGroupByJid(message.groupJid)
                if (broadcastGroup == null) {
                    iet.remove()
                    continue
                }

                // Remove broadcasts from ourselves
                if (myHandle == message.from) iet.remove()
            }

            unreadBroadcasts.size.toLong()
        }
    }

    /** Find broadcast messages with the given correlation id
     */
    fun findByCorrelationId(correlationId: String?): List<BroadcastMessage> {
        val builder = broadcastDao.queryBuilder()
        builder.where(BroadcastMessageDao.Properties.CorrelationId.eq(correlationId))
        return builder.list()
    }

    /**
     * Get summaries of BroadcastMessages in order of updated
     */
    fun getBroadcastSummaries(): LinkedHashMap<String, ChatSummary> {
        val before = System.currentTimeMillis()
        val updatedSummaries = LinkedHashMap<String, ChatSummary>()

        // Add all broadcast messages
        val messageBuilder = broadcastDao.queryBuilder()
        messageBuilder.orderDesc(BroadcastMessageDao.Properties.CreatedAt)
        val messages = messageBuilder.list()
        for (message in messages) {
            // Only the first message met for each group makes a summary; later messages for that
            // group are skipped.
            if (updatedSummaries.containsKey(message.groupJid))
                continue

            // Exclude broadcasts where there are no broadcast chats
            val broadcastGroup = groupRepository.findGroupByJid(message.groupJid)
            if (broadcastGroup == null) {
                continue
            }

            // The last argument is 0 while that message has no readAt, otherwise 1.
            updatedSummaries[message.groupJid] = ChatSummary(
                message.groupJid, true, message.createdAt.time,
                if (message.readAt == null) 0 else 1)
        }

        // Add all broadcast groups with no messages
        val groupDao = DatabaseManager.getGroupDao()
        val groupBuilder = groupDao.queryBuilder()
        groupBuilder.where(GroupDao.Properties.Broadcast.eq(true))
        groupBuilder.orderDesc(GroupDao.Properties.Updated_at)
        val groups = groupBuilder.listLazy()
        // Groups already summarised from a message keep that entry. Because the map keeps
        // insertion order, message-less groups always follow every message-based entry.
        for (group in groups) {
            if (updatedSummaries.containsKey(group.jid))
                continue

            // With no message, the group's updated_at stands in as the time and the flag is 0.
            updatedSummaries[group.jid] = ChatSummary(group.jid, true, group.updated_at.time, 0)
        }
        
        val after = System.currentTimeMillis()
        // The elapsed time in milliseconds is logged at verbose level.
        Timber.v("ADAPT-TIME: BC took ${after - before} ms")

        return updatedSummaries
    }

    /**
     * Get next broadcast ready to burn, if any.
     */
    fun findToBurn(fromEntity: String?): BroadcastMessage? {
        // Null state, or the "to_burn" state condition
        val stateProp = BroadcastMessageDao.Properties.State
        val stateCondition = broadcastDao.queryBuilder().or(stateProp.isNull(), stateProp.notEq("to_burn"))

        //Get next to burn
        val builder = broadcastDao.queryBuilder()
        builder.where(stateCondition)
        builder.where(BroadcastMessageDao.Properties.GroupJid.eq(fromEntity))
        builder.orderDesc(BroadcastMessageDao.Properties.CreatedAt)
        builder.limit(1)
        // The nullable cast lets an empty result come back as null.
        return builder.unique() as BroadcastMessage?
    }

    fun findByPacketId(messageId: String?): BroadcastMessage? {
        val builder = broadcastDao.queryBuilder()
        builder.where(BroadcastMessageDao.Properties.PacketId.eq(messageId))
        // The nullable cast lets an empty result come back as null.
        return builder.unique() as BroadcastMessage?
    }

    /** Post next unsent broadcast message on the event bus, or log that there is none  */
    fun postNextUnsent() {
        val builder = broadcastDao.queryBuilder()
        builder.where(BroadcastMessageDao.Properties.Outgoing.eq(true))
        builder.where(BroadcastMessageDao.Properties.SentAt.isNull())
        builder.orderAsc(BroadcastMessageDao.Properties.CreatedAt)
        builder.limit(1)
        val nextUnsent = builder.unique() as BroadcastMessage?
        if (nextUnsent != null) {
            // At most one message is handed on per call. The caller must call again for the next.
            val event = BroadcastEvents.BroadcastMessageEvent(nextUnsent)
            EventBus.getDefault().post(event)
        } else Timber.d("No more unsent broadcasts")
    }
}
