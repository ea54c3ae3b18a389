/*
 * Waits intervalMs, then keeps pushing the player's current position (0 when there is no player)
 * to the adapter for this message. It loops until its coroutine is cancelled.
 */
package com.fenvotor.saltim.ui.activities

import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.delay

internal suspend fun syncMessageInfoPlayback(intervalMs: Long, activity: MessageInfoActivity, message: Message2) {
    delay(intervalMs)
    while (true) {
        activity.messageAdapter.notifyAudioProgress(
                activity.audioPlayer.mediaPlayer?.currentPosition ?: 0,
                message.id!!
        )
        delay(intervalMs)
    }
}
