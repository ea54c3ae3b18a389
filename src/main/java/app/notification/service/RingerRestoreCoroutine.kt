/*
 * Waits twenty seconds, then restores the given ringer mode and notification stream volume.
 * Cancelling the coroutine during the wait skips the restore entirely.
 */
package app.notification.service

import android.media.AudioManager
import kotlinx.coroutines.delay
import timber.log.Timber

suspend fun restoreRingerAfterDelay(
    audioManager: AudioManager,
    previousRingerMode: Int,
    previousVolume: Int
) {
    Timber.i("Waiting 20 seconds to return ringer mode to normal")
    delay(20000)

    Timber.i("Setting ringer mode to normal")
    audioManager.ringerMode = previousRingerMode
    audioManager.setStreamVolume(
        AudioManager.STREAM_NOTIFICATION,
        previousVolume,
        AudioManager.FLAG_ALLOW_RINGER_MODES
    )
}
