/*
 * Forwards a MediaPlayer completion, with the holder's item, to the owning holder's playback
 * callback, but only while that holder still has a player.
 */
package app.chat.broadcast

import android.media.MediaPlayer

class PlaybackCompletionListener(private val owner: BroadcastMessageAdapter2.PlayerHolder) :
    MediaPlayer.OnCompletionListener {

    override fun onCompletion(player: MediaPlayer?) {
        if (owner.mediaPlayer != null) {
            owner.playbackCallback()?.onPlaybackCompleted(owner.item)
        }
    }
}
