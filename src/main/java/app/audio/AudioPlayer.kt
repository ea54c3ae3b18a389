package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.audio.AudioPlayer2.AudioFocusChangeListener
import app.system.ContextHolder
import app.system.SystemServiceHolder
import timber.log.Timber

/**
 * Responsible for playing audio files
 */
class AudioPlayer(
    private val context: Context?,
    private val mediaPlayerProvider: ContextHolder,
    private val audioFocusHandler: SystemServiceHolder
    ) {

    /**
     * The [MediaPlayer] used for playing
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Is the media player prepared and ready to play
     */
    private var prepared = false

    val isPrepared: Boolean get() = prepared

    /**
     * The [AudioFocusRequestCompat] used when requesting [AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE]
     */
    private var focusRequest: AudioFocusRequestCompat? = null

    /**
     * The [Uri] of the media we want to play
     */
    var sourceUri: Uri? = null

    /**
     * Listener for when the player finished playing to the end
     */
    var onCompleteCallback: () -> Unit = {}

    /**
     * Listener for when the player starts playing
     */
    var onStartCallback: () -> Unit = {}

    /**
     * Listener for when the player pauses
     */
    var onPauseCallback: () -> Unit = {}

    /**
     * Listener for the playing position, as a percentage of the duration
     */
    var onProgressCallback: (Int) -> Unit = {}

    fun pause() {
        focusRequest?.let {
            AudioManagerCompat.abandonAudioFocusRequest(audioFocusHandler.systemService.getAudioManager(), it)
        }
        mediaPlayer?.pause()
        onPauseCallback.invoke()
    }

    /**
     * Request audio focus
     * If approved, play or load the media file
     */
    fun play() {
        if (focusRequest == null) {
            val attributes = AudioAttributesCompat.Builder()
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .build()
            focusRequest = AudioFocusRequestCompat
                .Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(AudioFocusChangeListener())
                .build()
        }
        val result = AudioManagerCompat.requestAudioFocus(audioFocusHandler.systemService.getAudioManager(), focusRequest!!)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (prepared) {
                mediaPlayer?.start()
                onStartCallback.invoke()
            } else {
                load()
            }
        }
    }

    /**
     * Creates a new [MediaPlayer] if needed
     * Resets so that [prepared] state is clear
     * Attempts to [MediaPlayer.prepare] a data source and [MediaPlayer.start] it once prepared
     */
    fun load() {
        // if not been created or released, create and prepare
        // else reset, ensure prepared then start
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        } else {
            mediaPlayer!!.reset()
        }
        prepared = false
        sourceUri?.let {
            try {
                mediaPlayer!!.setOnPreparedListener {
                    mediaPlayer?.start()
                    onStartCallback.invoke()
                }
                mediaPlayer!!.setOnCompletionListener { onCompleteCallback.invoke() }
                mediaPlayer!!.setDataSource(context, it)
                mediaPlayer!!.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                mediaPlayer!!.prepare()
                prepared = true
            } catch (e: Exception) {
                Timber.d("Something went wrong. Maybe the filename, re-writing with uuid filename and trying again")
            }
        }
    }

}
