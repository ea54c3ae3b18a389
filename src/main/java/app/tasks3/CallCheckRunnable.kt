/*
 * A Runnable whose action is chosen by kind, with each kind expecting a different target type.
 * Kind 0 marks a PlaybackController as having a pending seek, and kind 1 resets a conversation's
 * recording preview. Kind 2 fetches a broadcast audio item's duration text and passes it to
 * StateRunnable. Any other kind ends a call whose ICE connection is still disconnected.
 */
package app.tasks3

import app.calls.signaling.CallManager2
import app.chat.broadcast.BroadcastMessageAdapter2
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * A kind that does not match the target's type fails with ClassCastException when run is called.
 */
class CallCheckRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        val obj = target
        when (kind) {
            0 -> {
                (obj as PlaybackController).seekPending = true
            }
            1 -> {
                // Resets the seek bar, copies the recorder's timer text as the preview duration
                // and shows the play icon.
                val abstractConversationActivity = obj as AbstractConversationActivity
                abstractConversationActivity.seekBar.setProgress(0)
                abstractConversationActivity.recordingPreviewDuration
                    .setText(abstractConversationActivity.recordingTimerView.getText())
                val imageView = abstractConversationActivity.recordingPreviewPlayPauseButton
                imageView.setImageResource(R.drawable.ic_play_light)
                // A tap toggles playback based on the player's current state; a null mediaPlayer
                // counts as not playing, so the tap calls play.
                abstractConversationActivity.recordingPreviewPlayPauseButton.setOnClickListener {
                    if (abstractConversationActivity.audioPreviewProgressListener.mediaPlayer?.isPlaying == true) {
                        abstractConversationActivity.audioPreviewProgressListener.pause()
                        imageView.setImageResource(R.drawable.ic_play_light)
                    } else {
                        abstractConversationActivity.audioPreviewProgressListener.play()
                        imageView.setImageResource(R.drawable.ic_pause_light)
                    }
                }
            }
            2 -> {
                val holder = obj as BroadcastMessageAdapter2.BroadcastAudioViewHolder
                try {
                    val fileService = holder.fileService
                    val durationText = fileService.getDurationText(holder.attachment)
                    // The text is set through StateRunnable kind 1, posted to the item view so it
                    // runs on that view's UI thread; any failure is logged and leaves the text as
                    // it was.
                    holder.itemView.post(StateRunnable(1, holder, durationText))
                } catch (e1 : java.lang.Exception) {
                    Timber.e("Failed to get formatted duration: " + e1)
                }
            }
            else -> {
                val callManager = obj as CallManager2
                Timber.i("Checking if call is still disconnected.")
                // Does nothing if the connection recovered before this runs. The flag is cleared
                // before closeCall, so a later check on the same manager does not close the call
                // again.
                if (callManager.iceDisconnected) {
                    Timber.i("[CALL-LOG] Checked after 30 seconds and we're still not connected. Ending call")
                    callManager.iceDisconnected = false
                    callManager.closeCall()
                }
            }
        }
    }
}
