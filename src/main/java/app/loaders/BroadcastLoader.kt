package app.loaders

import app.storage.BroadcastStore
import com.fenvotor.saltim.db.BroadcastMessage

/** Loads a channel's broadcasts for its screen. */
class BroadcastLoader(private val broadcastStore: BroadcastStore) {
    fun load(groupJid: String): List<BroadcastMessage> = broadcastStore.getBroadcasts(groupJid)
}
