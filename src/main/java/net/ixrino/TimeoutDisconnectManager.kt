/*
 * Drops the chat connection after a minute of background idleness. It keeps at most one pending
 * coroutine in disconnectJob. scheduleDisconnect cancels any earlier job and launches a new one in
 * the app IO scope. After the delay, that job either reschedules itself while a call is active,
 * stands down if the app is in the foreground, or marks the stanza sender unavailable and destroys
 * it on a separate thread. cancelDisconnectTimeout is the only way to stop a pending disconnect
 * from outside.
 */
package net.ixrino

import app.chat.ConnectionDestroyer
import app.scope.AppIOScope
import com.fenvotor.saltim.SaltIMApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.calls.signaling.CallManager2 as PeerConnectionHelper
import peerhandler.PeerHandlerService
import timber.log.Timber

class TimeoutDisconnectManager constructor(
    private val peerHandlerService: PeerHandlerService,
    private val peerConnectionHelper: PeerConnectionHelper,
    private val appIOScope: AppIOScope
) {
    /**
     * 60000 ms gives the 60 seconds shown in the log message.
     */
    private val timeoutMillis: Long = 60000
    /**
     * Holds the most recently launched job. It is never reset to null, so after a job finishes,
     * later cancels act on a completed job, which has no effect.
     */
    private var disconnectJob: Job? = null

    fun cancelDisconnectTimeout() {
        if (disconnectJob != null) {
            Timber.i("[CONNECTION] cancelling current disconnect timeout job")
            disconnectJob?.cancel()
        } else {
            Timber.i("[CONNECTION] no disconnect job to cancel")
        }
    }


    /**
     * Cancelling first means repeated calls restart the full 60-second countdown instead of
     * stacking several disconnects.
     */
    fun scheduleDisconnect() {
        cancelDisconnectTimeout()

        disconnectJob = appIOScope.launch {
            Timber.i("[CONNECTION] timeout disconnect will begin in ${timeoutMillis / 1000} seconds")

            // delay is cancellable. If the job is cancelled while waiting, it ends here and none
            // of the checks below run.
            delay(timeoutMillis)

            Timber.i("[CONNECTION] attempting disconnect")

            // Catches a cancellation that arrives after the delay resumes but before the checks
            // run.
            if (isActive) {
                Timber.i("[CONNECTION] timeout disconnect")
                val currentPeer = peerConnectionHelper.currentPeer

                // During a call the disconnect is postponed, not dropped, so the check repeats
                // every 60 seconds until the call ends.
                if (peerHandlerService.isInCall(currentPeer)) {
                    Timber.i("[CONNECTION] Delaying disconnect as we're on a call.")
                    Timber.i("Delaying disconnect")
                    // At this point disconnectJob is the running job itself. Cancelling it does
                    // not stop the code that follows, because nothing suspends afterwards.
                    // scheduleDisconnect then replaces disconnectJob with a new job.
                    cancelDisconnectTimeout()
                    scheduleDisconnect()
                } else if (SaltIMApplication.isForeground) {
                    Timber.i("[CONNECTION] Cancelling disconnect as we're foregrounded.")
                    cancelDisconnectTimeout()
                } else {
                    Timber.i("[CONNECTION] disconnecting")
                    Timber.i("disconnect")

                    // Availability is set and reconnection disabled before the destroy step, so
                    // the sender stops trying to reconnect.
                    try {
                        SaltIMApplication.AppHelper.getInstance().stanzaSender?.let { connectionManager ->
                            connectionManager.setAvailability(false, false)
                            connectionManager.disableReconnection()
                        }
                    } catch (e: Exception) {
                        // The failure is only logged. The destroy step below still runs either
                        // way.
                        Timber.e("[CONNECTION] failed to disconnect. Will call destroy on connection manager: $e")
                    }

                    // Destroy the connection on a separate thread
                    val isForeground = SaltIMApplication.isForeground
                    // If there is no stanza sender, nothing is destroyed. Otherwise
                    // ConnectionDestroyer gets its own raw thread, outside the coroutine scope.
                    SaltIMApplication.AppHelper.getInstance().stanzaSender?.let { Thread(ConnectionDestroyer(it)).start() }
                }
            } else {
                Timber.i("[CONNECTION] job is no longer active. Ignoring disconnect check")
            }
        }
    }
}
