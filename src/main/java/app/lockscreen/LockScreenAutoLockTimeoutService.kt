package app.lockscreen

import app.device.PreferenceService

/**
 * Decides whether the PIN lock is due, from when the app last went to the background and the
 * auto-lock timeout the user chose ("auto_lock_timeout", milliseconds, 0 = lock at once).
 */
class LockScreenAutoLockTimeoutService(private val preferenceService: PreferenceService) {

    /** When the app last went to the background, -1 until it first does in this process. */
    var backgroundTimestamp: Long = -1L

    private val timeoutMs: Long
        get() = preferenceService.sharedPreferences.getLong("auto_lock_timeout", 0L)

    /** True once the app has been in the background for longer than the auto-lock timeout. */
    val isTimeoutPassed: Boolean
        get() = backgroundTimestamp != -1L && System.currentTimeMillis() - backgroundTimestamp > timeoutMs

    /** Set by the lock screen once the right PIN or a fingerprint was given in this process. */
    var unlocked = false
        private set

    /**
     * True when a start must show the lock screen: nothing was unlocked yet in this process (a
     * fresh start), or the app has been away longer than the timeout since.
     */
    val isLocked: Boolean
        get() = !unlocked || isTimeoutPassed

    /** The lock screen was passed: the next timeout counts from the next backgrounding. */
    fun unlock() {
        unlocked = true
        backgroundTimestamp = -1L
    }
}
