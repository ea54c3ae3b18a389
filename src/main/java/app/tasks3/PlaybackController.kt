package app.tasks3

import android.os.Handler
import android.os.Looper
import app.media.PlaybackTimeline

/**
 * Polls the position of a playing clip: scheduleUpdate posts the updater a second later until the
 * controller is released, and StateRunnable applies each new timeline to it.
 */
class PlaybackController(val listener: PlaybackListener, val updater: Updater) {
    var seekPending = false
    var snapshot: PlaybackTimeline? = null
    var pendingSnapshot: PlaybackTimeline? = null
    var positionUs = 0L
    var unsetDuration = false
    var playbackState = 1
    var prepared = false
    var released = false

    private val handler = Handler(Looper.getMainLooper())

    fun scheduleUpdate() {
        if (!released) {
            handler.postDelayed(VideoTimerRunnable(this, 0), 1000L)
        }
    }

    fun interface Updater {
        fun update(controller: PlaybackController)
    }
}
