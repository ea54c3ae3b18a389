package channels

import com.fenvotor.saltim.db.DatabaseManager
import timber.log.Timber

/**
 * Run on each return to the foreground: deletes the broadcast messages of channels that are no
 * longer available, i.e. whose group is no longer stored.
 */
class DeleteExpiredChannelMessagesTask : Runnable {
    override fun run() {
        val channelJids = DatabaseManager.getGroupDao().loadAll().mapNotNull { it.jid }.toSet()
        val broadcastDao = DatabaseManager.getBroadcastMessageDao()
        val expired = broadcastDao.loadAll().filter { it.groupJid !in channelJids }
        if (expired.isNotEmpty()) {
            Timber.i("[UTIL] Deleting %d messages of channels no longer available", expired.size)
            broadcastDao.deleteInTx(expired)
        }
    }
}
