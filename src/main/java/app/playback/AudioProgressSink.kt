package app.playback

import android.media.MediaPlayer
import com.fenvotor.saltim.db.Message2

/**
 * The voice-note player as the audio message rows see it: one message at a time is prepared,
 * played and paused, and the rows follow its player's position.
 */
interface AudioProgressSink {
    val mediaPlayer: MediaPlayer?

    /** The id of the message last prepared. */
    val messageId: Long

    val isPlaying: Boolean

    val isPrepared: Boolean

    fun prepare(useSpeaker: Boolean?, message: Message2)

    fun play(useSpeaker: Boolean?, message: Message2)

    fun pause(message: Message2)
}
