package app.storage

import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager

/** The stored broadcast messages of the channels. */
class BroadcastStore {
    private val broadcastDao: BroadcastMessageDao
        get() = DatabaseManager.getBroadcastMessageDao()

    /** The broadcasts of the channel [groupJid], the newest first. */
    fun getBroadcasts(groupJid: String): List<BroadcastMessage> =
        broadcastDao.queryBuilder()
            .where(BroadcastMessageDao.Properties.GroupJid.eq(groupJid))
            .orderDesc(BroadcastMessageDao.Properties.CreatedAt)
            .list()
}
