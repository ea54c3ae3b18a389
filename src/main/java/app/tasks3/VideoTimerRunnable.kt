/*
 * A Runnable dispatched by kind: kind 0 runs a PlaybackController's updater unless the controller
 * is released, and kind 1 shows a CaptureActivity's elapsed recording time. Any other kind
 * releases a CallManager2's peer connections.
 */
package app.tasks3

import android.text.format.DateUtils
import android.widget.TextView
import app.calls.signaling.CallManager2
import org.joda.time.DateTime
import com.fenvotor.saltim.ui.activities.CaptureActivity
import java.util.concurrent.TimeUnit

class VideoTimerRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as PlaybackController
                if (!controller.released) {
                    val updater = controller.updater
                    updater.update(controller)
                }
            }
            1 -> {
                val captureActivity = target as CaptureActivity
                val appCompatTextView: TextView = captureActivity.videoDuration
                val unit = TimeUnit.MILLISECONDS
                // recordingStartTime must be set before the timer starts, or the !! throws.
                // Example: 75,000 ms becomes 75 seconds, which is shown as 01:15.
                val elapsedMillis = DateTime().millis - captureActivity.recordingStartTime!!.getTime()
                appCompatTextView.setText(DateUtils.formatElapsedTime(unit.toSeconds(elapsedMillis)))
                val handler = captureActivity.videoHandler
                // The runnable reposted is the one stored in the activity, which need not be this
                // instance.
                val runnable: VideoTimerRunnable = captureActivity.videoTimerRunnable
                // Reposts itself every second, so the timer runs until its callbacks are removed
                // from videoHandler.
                handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(1L))
            }
            else -> {
                val callManager = target as CallManager2
                callManager.releasePeerConnections()
            }
        }
    }
}
