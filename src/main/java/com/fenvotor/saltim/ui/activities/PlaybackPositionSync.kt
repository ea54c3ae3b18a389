/*
 * Same polling as the message-info variant but for the find-message screen: after the first wait,
 * it sends the listener's playback position (0 without a player) to the conversation adapter every
 * intervalMs until cancelled.
 */
package com.fenvotor.saltim.ui.activities

import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.delay

internal suspend fun syncFindMessagePlayback(intervalMs: Long, activity: FindMessageByIDActivity, message: Message2) {
    delay(intervalMs)
    while (true) {
        activity.conversationAdapter.notifyAudioProgress(
                activity.conversationAudioProgressListener.mediaPlayer?.currentPosition
                        ?: 0,
                message.id!!
        )
        delay(intervalMs)
    }
}
