package app.chat

import app.device.PreferenceService
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation
import java.util.concurrent.TimeUnit

/**
 * The auto-delete cut-off for incoming messages. With a retention period set ("retention_period",
 * seconds, "-1" for off), a message the server delivers late whose original send time lies
 * further back than that period is one that auto-delete has already removed here, so it is
 * dropped instead of stored again. Live messages carry no delay information and always pass.
 */
class AutoDeleteFilter(private val preferenceService: PreferenceService) {

    fun isBeforeCutoff(message: Message): Boolean {
        val retentionSeconds = preferenceService.getString("retention_period", "-1")?.toLongOrNull() ?: -1L
        if (retentionSeconds == -1L) {
            return false
        }
        val sentAt = DelayInformation.from(message)?.stamp ?: return false
        val cutoff = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(retentionSeconds)
        return sentAt.time < cutoff
    }
}
