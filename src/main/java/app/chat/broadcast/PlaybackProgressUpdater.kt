/*
 * Polls audio playback for one message row: each run copies the position into the seek bar,
 * rewinds and pauses at the end, then reschedules itself.
 */
package app.chat.broadcast

import android.view.View
import timber.log.Timber

class PlaybackProgressUpdater(
    private val holder: BroadcastMessageAdapter2.BroadcastAudioViewHolder,
    private val rootView: View) : Runnable {
    override fun run() {
        try {
            holder.seekBar.progress = holder.audioListener.getCurrentPosition()
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        if (holder.seekBar.progress == holder.audioListener.getDuration()) {
            holder.seekBar.progress = 0
            holder.audioListener.seekTo(0)
            holder.audioListener.pause()
        }
        // Keeps repeating every 20 ms until something removes it from the handler.
        holder.handler.postDelayed(this, 20)

        rootView.post {
            holder.setAudioPlaybackInfo()
        }
    }
}
