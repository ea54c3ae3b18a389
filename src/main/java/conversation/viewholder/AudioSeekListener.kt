/*
 * Links a row's seek bar to the shared player. Starting a drag pauses playback, user moves seek
 * the loaded player, and releasing the thumb either resumes playback or snaps the bar back.
 */
package conversation.viewholder

import android.widget.SeekBar

class AudioSeekListener(private val viewHolder: AudioMessageViewHolder) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags on the row whose message the sink has loaded move the player. The
        // progress value goes to seekTo unchanged, and playback is paused and restarted around the
        // seek if audio was playing.
        if (fromUser && viewHolder.message.id!! == viewHolder.progressListener.messageId) {
            viewHolder.progressListener.mediaPlayer?.apply {
                val wasPlaying = isPlaying
                if (wasPlaying) pause()
                seekTo(progress)
                if (wasPlaying) start()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Ignored until the player is prepared. A playing clip pauses for the duration of the drag
        // and shows the play icon.
        if (!viewHolder.progressListener.isPrepared) return
        if (viewHolder.progressListener.isPlaying) {
            viewHolder.progressListener.pause(viewHolder.message)
            viewHolder.updatePlayIcon(true)
        } else {
            if (!viewHolder.progressListener.isPrepared) {
                viewHolder.updatePlayIcon(false)
                viewHolder.progressListener.prepare(true, viewHolder.message)
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (!viewHolder.progressListener.isPrepared) return
        // Rows that do not hold the loaded message animate back to 0; the loaded row resumes
        // playback if it had stopped.
        if (viewHolder.message.id != viewHolder.progressListener.messageId) {
            seekBar?.setProgress(0, true)
        } else {
            viewHolder.progressListener.mediaPlayer?.apply {
                if (!isPlaying) {
                    viewHolder.progressListener.play(true, viewHolder.message)
                    viewHolder.updatePlayIcon(false)
                }
            }
        }
    }
}
