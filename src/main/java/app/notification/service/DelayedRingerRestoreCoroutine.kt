/*
 * Suspends for twenty seconds, then puts back the given ringer mode and sets a stream volume to
 * the given value. Because delay is cancellable, cancelling the coroutine during the wait leaves
 * both settings unchanged.
 */
package app.notification.service

import android.media.AudioManager
import kotlinx.coroutines.delay
import timber.log.Timber

suspend fun restoreDelayedRingerMode(
    audioManager: AudioManager,
    previousRingerMode: Int,
    previousVolume: Int
) {
    Timber.i("Waiting 20 seconds to return ringer mode to normal")
    delay(20000)
    Timber.i("Setting ringer mode to normal")
    audioManager.setRingerMode(previousRingerMode)
    audioManager.setStreamVolume(5, previousVolume, 2)
}
