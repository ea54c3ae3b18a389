package app.callstate

import android.content.Context
import android.os.PowerManager
import app.ui.datetime.ConversationSettings

/**
 * The proximity wake lock of a call: while it is enabled and held, the screen turns off when the
 * phone is at the ear. It is enabled once a call is answered, on devices with a proximity sensor.
 */
class MessageStore(systemServices: ConversationSettings) {

    private val powerManager =
        systemServices.context.getSystemService(Context.POWER_SERVICE) as PowerManager

    val proximitySupported: Boolean =
        powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)

    /** Not reference counted: the audio-route and call-end paths may release it more than once. */
    val wakeLock: PowerManager.WakeLock =
        powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "saltim:proximity").apply {
            setReferenceCounted(false)
        }

    var enabled = false

    /** A call being set up or joined turns the proximity lock on, where the device supports it. */
    fun setCalling(calling: Boolean) {
        enabled = calling && proximitySupported
    }
}
