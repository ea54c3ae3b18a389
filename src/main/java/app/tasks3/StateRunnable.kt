/*
 * A Runnable dispatched by kind: kind 0 applies a new PlaybackTimeline to a PlaybackController and
 * notifies its listener. Any other kind sets a broadcast audio item's duration text from a String
 * argument.
 */
package app.tasks3

import app.chat.broadcast.BroadcastMessageAdapter2
import app.media.PlaybackTimeline

class StateRunnable(val kind: Int, val target: Any, val argument: Any) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as PlaybackController
                val timeline = argument as PlaybackTimeline
                // Keeps the timeline as the snapshot only when no pendingSnapshot exists;
                // otherwise it stores a placeholder built with the -9223372036854775807L value.
                controller.snapshot = if (controller.pendingSnapshot == null) timeline else PlaybackTimeline.Placeholder(
                    -9223372036854775807L)
                controller.positionUs = timeline.durationUs()
                // True only when no seek is pending and the timeline's duration equals that same
                // value; playbackState then becomes 7, and otherwise 1.
                controller.unsetDuration =
                    if (controller.seekPending || timeline.durationUs() != -9223372036854775807L) false else true
                controller.playbackState = if (controller.unsetDuration) 7 else 1
                (controller.listener as PlaybackListener).update(controller.positionUs,
                    timeline.isSeekable(), controller.unsetDuration)
                // Until the controller is prepared, each timeline update schedules another update.
                if (!controller.prepared) {
                    controller.scheduleUpdate()
                }
            }
            else -> {
                val holder = target as BroadcastMessageAdapter2.BroadcastAudioViewHolder
                val str = argument as String
                holder.durationText.setText(str)
            }
        }
    }
}
