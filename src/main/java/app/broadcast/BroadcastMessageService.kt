package app.broadcast

import app.calls.BroadcastRepository
import app.chat.AlertInfo
import app.chat.AlertStanza
import app.device.PreferenceService
import app.groupchat.GroupChatNetworkUtils
import app.scope.AppIOScope
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * Broadcast posts as CAP alerts: their severity (0 information, 1 warning, 2 alert) as icon, name
 * and title, the alert stanza a post goes out as, and the resending of posts, edits and burns
 * that did not go out before the connection was lost.
 */
class BroadcastMessageService(
    private val preferenceService: PreferenceService,
    val coroutineScope: AppIOScope,
    private val broadcastRepository: BroadcastRepository
) {

    fun getSeverityIcon(severity: Int?): Int = when (severity) {
        2 -> R.drawable.ic_alert
        1 -> R.drawable.ic_warning
        else -> R.drawable.ic_severity_info
    }

    /** The severity as the alert stanza carries it. */
    fun getSeverityName(severity: Int?): String = when (severity) {
        2 -> "Alert"
        1 -> "Warning"
        else -> "Information"
    }

    fun getSeverityTitle(severity: Int?): String = preferenceService.context.getString(
        when (severity) {
            2 -> R.string.alert
            1 -> R.string.warning
            else -> R.string.information
        }
    )

    /** The CAP alert a post is sent as; its info is encrypted with the channel's key. */
    fun createIdentifiable(broadcast: BroadcastMessage): AlertStanza {
        val info = AlertInfo(
            broadcast.headline ?: "",
            broadcast.sender_name ?: "",
            broadcast.description ?: "",
            getSeverityName(broadcast.severity),
            broadcast.type,
            broadcast.sender ?: ""
        )
        return AlertStanza(info, broadcast.sender ?: "", broadcast.correlationId ?: "", broadcast.groupJid ?: "", false)
    }

    fun findByPacketId(packetId: String?): BroadcastMessage? =
        broadcastRepository.broadcastDao.queryBuilder()
            .where(BroadcastMessageDao.Properties.PacketId.eq(packetId))
            .unique()

    /** Own posts never marked sent, other than those waiting for a burn. */
    fun sendUnsentBroadcasts() {
        val unsent = broadcastRepository.broadcastDao.queryBuilder()
            .where(BroadcastMessageDao.Properties.Outgoing.eq(true),
                BroadcastMessageDao.Properties.SentAt.isNull)
            .list()
            .filter { it.state != "to_burn" && !isUnsentEdit(it) }
        Timber.i("Resending %d unsent broadcasts", unsent.size)
        unsent.forEach { GroupChatNetworkUtils.sendBroadcast(it, false, false) }
    }

    /** Edits of posts that did not go out; their packet ids are kept in the preferences. */
    fun sendUnsentBroadcastEdits() {
        val packetIds = PrefsHelper.getStringSet("unsent_edited_bcs") ?: return
        Timber.i("Resending %d unsent broadcast edits", packetIds.size)
        for (packetId in HashSet(packetIds)) {
            val broadcast = findByPacketId(packetId)
            if (broadcast != null) {
                GroupChatNetworkUtils.sendBroadcast(broadcast, false, false)
            }
        }
    }

    /** Posts burned here whose burn did not reach the channel yet. */
    fun sendUnsentBroadcastBurns() {
        val toBurn = broadcastRepository.broadcastDao.queryBuilder()
            .where(BroadcastMessageDao.Properties.State.eq("to_burn"))
            .list()
        Timber.i("Resending %d unsent broadcast burns", toBurn.size)
        toBurn.forEach { GroupChatNetworkUtils.sendBurnBroadcast(it) }
    }

    private fun isUnsentEdit(broadcast: BroadcastMessage): Boolean =
        PrefsHelper.getStringSet("unsent_edited_bcs")?.contains(broadcast.packetId) == true
}
