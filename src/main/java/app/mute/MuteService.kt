package app.mute

import android.content.Context
import app.device.PreferenceService
import app.profile.MuteStatus
import fenvotor.com.saltim.R

/**
 * Mutes a chat (contact or group, keyed by its JID) until a given time. Each mute is kept in the
 * preferences as "duration:timestamp" under "mute_status_" + JID; once it has run out it is
 * dropped, so the chat reads as unmuted again.
 */
class MuteService(private val context: Context, private val preferenceService: PreferenceService) {

    private fun key(jid: String) = "mute_status_$jid"

    /** The mute in force for [jid], or null when it is not muted or its mute has run out. */
    fun getMuteStatus(jid: String): MuteStatus? {
        val stored = preferenceService.getString(key(jid), null) ?: return null
        val parts = stored.split(":")
        val status = MuteStatus(parts[0].toLong(), parts[1].toLong())
        if (!status.shouldMute()) {
            preferenceService.putString(key(jid), null)
            return null
        }
        return status
    }

    /** Stores the mute for [jid]; a duration of 0 or less unmutes it. */
    fun setMuteStatus(jid: String, status: MuteStatus) {
        preferenceService.putString(
            key(jid),
            if (status.duration > 0) "${status.duration}:${status.timestamp}" else null
        )
    }

    /**
     * The name of the mute option whose value (mute_chat_settings_values, milliseconds) is
     * [duration]; anything else, "null" included, gives the first option, "Unmuted".
     */
    fun getMuteDurationName(duration: String): String {
        val names = context.resources.getStringArray(R.array.mute_chat_settings_names)
        val values = context.resources.getStringArray(R.array.mute_chat_settings_values)
        val index = values.indexOf(duration)
        return names[if (index >= 0) index else 0]
    }
}
