package network

import android.preference.PreferenceManager
import app.profile.AppConfig
import com.fenvotor.saltim.SaltIMApplication

/**
 * The developer override of the TURN server ("dev_turn_server"), which AppConfig.getTurnServer()
 * and the call set-up prefer over the profile's server.
 */
object TurnServerConfig {
    private const val KEY = "dev_turn_server"

    /** The TURN server in use: the override when set, else the profile's. */
    @JvmStatic
    fun getTurnServer(): String = AppConfig.getTurnServer()

    @JvmStatic
    fun setTurnServer(server: String) {
        prefs().edit().putString(KEY, server).apply()
    }

    /** Drops the override, so the profile's server applies again. */
    @JvmStatic
    fun resetTurnServer() {
        prefs().edit().remove(KEY).apply()
    }

    private fun prefs() =
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
}
