/*
 * Plays the audio attachment of one message through a single reused MediaPlayer and reports its
 * state through the AudioProgressSink interface. Callers run prepare first: it gets a temporary
 * file from fileService for the attachment, configures the player, and records messageId and
 * correlationId. play then requests transient exclusive audio focus and starts the player only
 * when focus is granted. pause releases focus and pauses only for the message recorded by prepare.
 * The onStart, onPause and onComplete callbacks default to no-op objects and fire after each step.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.calls.AttachmentRepository
import app.files.FileService
import app.messages.MessageRepository
import app.playback.AudioProgressSink
import app.system.ContextHolder
import app.system.SystemServiceHolder
import com.fenvotor.saltim.db.Message2
import java.io.File
import java.util.UUID
import timber.log.Timber

class AudioPlayer2(
    val context: Context,
    val mediaPlayerProvider: ContextHolder,
    val audioFocusHandler: SystemServiceHolder,
    val storage: MessageRepository,
    val fileService: FileService,
    val attachmentRepository: AttachmentRepository
) : AudioProgressSink {

    /**
     * Null until the first prepare; after that it is reset and reused across messages, except on
     * the fallback path, which releases it and builds a new one.
     */
    override var mediaPlayer: MediaPlayer? = null
    /**
     * Id of the message last passed to prepare; pause compares against it, so it stays 0 until
     * prepare runs.
     */
    override var messageId: Long = 0L
    var correlationId: String? = null
    /**
     * Set false at the start of each prepare and true only after a successful prepare or fallback
     * create.
     */
    var prepared: Boolean = false
    override val isPrepared: Boolean get() = prepared
    /**
     * Built once on the first play and reused afterwards, so its attributes follow the speaker
     * flag of that first call.
     */
    var audioFocusRequest: AudioFocusRequestCompat? = null

    private object NoOpAction : () -> Unit {
        override fun invoke() = Unit
    }

    var onStop: () -> Unit = NoOpAction

    private object NoOpStartCallback: (Message2) -> Unit {
        override fun invoke(message: Message2) = Unit
    }

    private object NoOpPauseCallback: (Message2) -> Unit {
        override fun invoke(message: Message2) = Unit
    }

    private object NoOpCompleteAction : () -> Unit {
        override fun invoke() = Unit
    }

    /**
     * The defaults are no-op singletons, so every callback can be invoked without a null check.
     */
    var onStart: (Message2) -> Unit = NoOpStartCallback
    var onPause: (Message2) -> Unit = NoOpPauseCallback
    var onComplete: () -> Unit = NoOpCompleteAction

    /**
     * Reads audioPlayer.onComplete each time playback ends, so a callback assigned after prepare
     * still receives the event.
     */
    private class PlaybackCompletionListener(private val audioPlayer: AudioPlayer2): MediaPlayer.OnCompletionListener {
        override fun onCompletion(mediaPlayer: MediaPlayer?) {
            audioPlayer.onComplete()
        }
    }

    class AudioFocusChangeListener() : AudioManager.OnAudioFocusChangeListener {
        // focus changes are ignored
        override fun onAudioFocusChange(focusChange: Int) {
            when(focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> Unit
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Unit
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Unit
                AudioManager.AUDIOFOCUS_LOSS -> Unit
            }
        }
    }

    /**
     * Returns 0 when no player exists yet; otherwise returns the player's own duration in
     * milliseconds.
     */
    fun getDuration(): Int {
        return mediaPlayer?.let { mediaPlayer!!.duration } ?: 0
    }

    override val isPlaying: Boolean get() {
        return mediaPlayer?.let { mediaPlayer!!.isPlaying } ?: false
    }

    /**
     * Throws if useSpeaker or message.id is null. A true speaker flag selects music/media
     * attributes; false selects speech/voice-communication attributes.
     */
    override fun prepare(useSpeaker: Boolean?, message: Message2) {
        val speaker = useSpeaker!!
        Timber.d("Audio file localPath: ${message.attachment.local_path}")
        messageId = message.id!!
        correlationId = message.correlation_id
        val attachment = message.attachment
        val file = fileService.decryptAttachmentToTemp(attachment, "audio.3gpp")

        prepared = false
        // An existing player is reset, which returns it to the idle state so a new data source can
        // be set; otherwise a new player is created.
        mediaPlayer = mediaPlayer?.let {
            mediaPlayer!!.reset()
            mediaPlayer
        } ?: MediaPlayer()

        try {
            mediaPlayer?.let {
                it.setOnCompletionListener(PlaybackCompletionListener(this))
                // When no temporary file comes back, no data source is set, the prepare call below
                // fails, and control moves to the fallback.
                if (file != null) {
                    it.setDataSource(file.path)
                }
                when (speaker) {
                    true -> it.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    false -> it.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build()
                    )
                }
                // Synchronous prepare: it blocks the calling thread until the player is ready or
                // throws.
                it.prepare()
                prepared = true
                Timber.d("Audio is set for ${message.id}")
            }
        } catch (e: Exception) {
            Timber.d("Something went wrong. Maybe the filename, re-writing with uuid filename and trying again")
            // Fallback: moves the attachment's stored file to a random UUID name under filesDir,
            // saves the new path through attachmentRepository, and plays that file directly. If
            // the file is missing or the rename fails, nothing more happens and prepared stays
            // false.
            val attachmentFile = File(attachment.local_path)
            val newFile = if (attachmentFile.exists()) {
                val renamedFile = File("${context.filesDir}${File.separator}${UUID.randomUUID()}")
                if (attachmentFile.renameTo(renamedFile)) {
                    attachment.local_path = renamedFile.absolutePath
                    attachmentRepository.updateAttachment(attachment)
                    renamedFile
                } else null
            } else null
            if (newFile != null) {
                try{
                    mediaPlayer?.release()
                    // MediaPlayer.create returns a player that is already prepared, or null on
                    // failure, so prepared records whether it returned one.
                    mediaPlayer = MediaPlayer.create(mediaPlayerProvider.context, Uri.fromFile(newFile))
                    mediaPlayer?.setOnCompletionListener(PlaybackCompletionListener(this))
                    prepared = mediaPlayer != null
                }catch (e: Exception) {
                    Timber.e("Failed to initialise audio player with file: $newFile")
                }
            }
        }
    }

    /**
     * Does not check prepared. With no player, focus is still requested, and onStart still fires
     * when focus is granted.
     */
    override fun play(useSpeaker: Boolean?, message: Message2) {
        val speaker = useSpeaker!!
        audioFocusRequest = audioFocusRequest ?: AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributesCompat.Builder()
                    .setContentType(if(speaker) AudioAttributesCompat.CONTENT_TYPE_MUSIC else AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                    .setUsage(if(speaker) AudioAttributesCompat.USAGE_MEDIA else AudioAttributesCompat.USAGE_VOICE_COMMUNICATION)
                    .build()
            )
            .setOnAudioFocusChangeListener(AudioFocusChangeListener())
            .build()

        // audio focus is the responsibility of the player
        if (AudioManagerCompat.requestAudioFocus(
                audioFocusHandler.systemService.audioManager, audioFocusRequest!!
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer?.let {
                    it.start()
                }
                onStart(message)
        }
    }

    /**
     * Ignores pause for any message other than the one last prepared; for a match it abandons
     * focus, pauses the player and fires onPause.
     */
    override fun pause(message: Message2) {
        if (message.id == messageId) {
            audioFocusRequest?.let {
                AudioManagerCompat.abandonAudioFocusRequest(audioFocusHandler.systemService.audioManager, audioFocusRequest!!)
            }
            mediaPlayer?.let {
                it.pause()
            }
            onPause(message)
        }
    }
}
