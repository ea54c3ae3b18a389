package app.audio

import android.media.MediaPlayer

class PlaybackCompletionListener(private val owner: AudioPlayer2) : MediaPlayer.OnCompletionListener {
    /**
     * Callback for [MediaPlayer] completing playing the file
     */
    override fun onCompletion(mp: MediaPlayer?) {
        owner.onStop()
    }
}
