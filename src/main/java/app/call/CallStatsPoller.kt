/*
 * Polls WebRTC statistics on a dedicated thread started at construction. Each run asks the peer
 * connection for stats into a StatsObserver wrapping the report, then reposts itself after 500 ms.
 * Polling begins only after a caller posts or runs it once.
 */
package app.call

import android.os.Handler
import android.os.HandlerThread
import app.calls2.CandidateStatsReport
import stats.StatsObserver
import org.webrtc.PeerConnection
import timber.log.Timber

class CallStatsPoller(private val peerConnection: PeerConnection, private val currentCallInfoService: CandidateStatsReport) : Runnable {

    val statsObserver = StatsObserver(currentCallInfoService)
    val statsThread = HandlerThread("stats-handler-thread").also { it.start() }
    val statsHandler = Handler(statsThread.looper)

    override fun run() {
        Timber.v("[STATS-RUNNABLE] Running")
        peerConnection.getStats(statsObserver)
        statsHandler.postDelayed(this, 500)
    }
}
