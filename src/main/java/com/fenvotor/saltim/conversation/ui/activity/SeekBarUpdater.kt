/*
 * Runnable that, while the activity is started, sends the media player's position (0 without a
 * player) for one message to the adapter. It reposts itself on progressHandler every delayMs/100
 * ms, e.g. 300 ms for 30000. Once the activity is not started, it cancels its pending posts.
 */
package com.fenvotor.saltim.conversation.ui.activity

import com.fenvotor.saltim.db.Message2
import timber.log.Timber

class SeekBarUpdater(
        private val delayMs: Int,
        private val activity: AbstractConversationActivity,
        private val message: Message2
) : Runnable {
    override fun run() {
        Timber.i("updateSeekBarRunnable running")
        val seekBarUpdateDelayMs = (delayMs / 100).toLong()

        if (activity.isStarted) {
            activity.conversationAdapter.updateSeekBarProgress(
                    (activity.conversationAudioProgressListener.mediaPlayer?.currentPosition
                            ?: 0),
                    message.id
            )
            activity.progressHandler.postDelayed(this, seekBarUpdateDelayMs)
        } else activity.progressHandler.removeCallbacks(this)
    }
}
