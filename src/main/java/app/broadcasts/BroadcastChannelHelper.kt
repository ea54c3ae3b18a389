package app.broadcasts

import app.device.PreferenceService
import app.loaders.BroadcastLoader
import app.messaging.MpopService
import app.scope.AppIOScope
import com.fenvotor.saltim.db.BroadcastMessage

/**
 * What the channel screen needs of the stored channels: the broadcasts of one channel and whether
 * this user may pass broadcasts on.
 */
class BroadcastChannelHelper(
    private val databaseProvider: AppIOScope,
    private val broadcastLoader: BroadcastLoader,
    private val preferences: PreferenceService,
    private val readReceiptStore: MpopService,
) {
    /** The server's broadcast channels policy (on unless the server turned it off). */
    fun hasBroadcastPermission(): Boolean = preferences.getBoolean("broadcast_channels", true)

    fun loadBroadcasts(groupJid: String): List<BroadcastMessage> = broadcastLoader.load(groupJid)
}
