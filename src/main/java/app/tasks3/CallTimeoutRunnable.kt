/*
 * A Runnable dispatched by kind: kind 0 asks a PlaybackController to schedule its next update, and
 * any other kind handles an unanswered incoming call on a CallManager2. On that timeout path it
 * cancels the incoming call notification and sends TERMINATE-REJECTED to the current peer. It then
 * records the peer through the peer handler service, marks it RUNGOUT and cleans up the call.
 */
package app.tasks3

import app.calls.signaling.CallManager2
import app.calls.state.PeerState
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import timber.log.Timber

class CallTimeoutRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (target as PlaybackController).scheduleUpdate()
            }
            else -> {
                val callManager = target as CallManager2
                Timber.i("[CALL-LOG] -> timeout")
                NotificationHelper.cancelIncomingP2PCallNotification(SaltIMApplication.AppHelper.getInstance().getApplicationContext())
                Timber.i("[CALL-LOG] -> sending TERMINATE-REJECTED on timeout")
                val peer = callManager.currentPeer!!
                val callId = callManager.currentPeer!!.callId
                // The rejection is sent before any local state changes, using the current peer's
                // recipient and call id.
                callManager.mingleMessageService.sendTerminateRejected(peer.recipient, callId)
                val handler = callManager.getPeerHandlerService()
                val currentPeer = callManager.currentPeer
                Timber.i("[CALL-LOG] sentRungout()")
                if (currentPeer != null) {
                    Timber.i("[CALL-LOG] sentRungout() id: " + currentPeer.callId)
                    handler.recordPeer(currentPeer, true, false)
                    // reset and listener.onChanged follow recordPeer so listeners see the handler
                    // after it has been cleared.
                    handler.reset()
                    handler.listener.onChanged()
                }
                val lastPeer = callManager.currentPeer
                if (lastPeer != null) {
                    lastPeer.setPeerState(PeerState.RUNGOUT)
                }
                // cleanupCall runs last, after the peer state has been set to RUNGOUT.
                callManager.cleanupCall()
            }
        }
    }
}
