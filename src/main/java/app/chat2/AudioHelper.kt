/*
 * Shared audio state and helpers for the chat screen: recording voice messages to a file in the
 * app's private files directory, exposing that file through a FileProvider URI, building a
 * notification-tone player, and requesting audio focus. All state lives in this one singleton.
 * startRecording sets recorder, fileName and focusListener, which stopRecording and
 * getRecordingUri read later, so stopRecording must follow startRecording for the same recording.
 * requestAudioFocus builds and caches one focus request that abandonAudioFocus2 releases. The
 * recording path instead uses the older stream-based focus calls with its own listener.
 */
package app.chat2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.audio.AudioPlayer2.AudioFocusChangeListener as AudioFocusChangeHandler
import app.audio.AudioPlayer2.AudioFocusChangeListener as AudioFocusListener
import com.fenvotor.saltim.SaltIMApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import fenvotor.com.saltim.R
import timber.log.Timber

object AudioHelper {

    /**
     * Holds the live recorder between startRecording and stopRecording; it is null before the
     * first recording and after each stop, whether the stop succeeds or fails.
     */
    var recorder: MediaRecorder? = null

    /**
     * Built lazily by requestAudioFocus and reused on later calls; abandonAudioFocus2 does nothing
     * while it is null.
     */
    var focusRequest: AudioFocusRequestCompat? = null

    /**
     * Passed to the legacy requestAudioFocus in startRecording and to abandonAudioFocus in
     * stopRecording; each recording replaces it.
     */
    var focusListener: AudioFocusListener? = null

    /**
     * Name of the last recording file under filesDir; startRecording sets it and nothing clears
     * it, so getRecordingUri keeps resolving the last file.
     */
    var fileName: String? = null

    /**
     * True from a successful startRecording until stopRecording; an exception inside
     * startRecording leaves it as it was.
     */
    var recording = false

    fun getRecordingUri(context: Context): Uri {

        // If startRecording has not yet set fileName, the File constructor throws
        // NullPointerException on the null child; a name whose file does not exist logs a size of
        // 0.
        val voiceFile = File(context.filesDir, fileName)

        Timber.d(String.format(Locale.UK, "Audio file size is %d bytes.", if (voiceFile.exists()) voiceFile.length() else 0L))
        // The authority must match a provider declared for the app, and filesDir must be covered
        // by that provider's paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "fenvotor.com.saltim.fileprovider", voiceFile)
    }

    /**
     * Basic helper limited to [AudioAttributes.CONTENT_TYPE_SONIFICATION].
     *
     * Can be extended to accept params and applied over [MediaPlayer].
     *
     * Extend for more audio content types as needed.
     *
     * @param context The [Context] to use for loading the resources.
     * @return [MediaPlayer] to apply [MediaPlayer.start] or [MediaPlayer.seekTo]
     */
    @JvmStatic
    fun createTonePlayer(context: Context): MediaPlayer {
        // Get the default notification sound
        var notificationSound = Settings.System.DEFAULT_NOTIFICATION_URI
        // Get the user's chosen notification tone
        val notificationToneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
        // Create the MediaPlayer
        val mediaPlayer = MediaPlayer()
        // Any IOException from the fallback source or from prepare is logged and swallowed, so
        // callers always get a MediaPlayer, which may be unprepared.
        try {
            // We set the audio attributes
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            // Fall back to the default notification sound when no tone is set
            if (notificationToneUri == null) {
                Timber.w("notificationToneUri was null")
            } else {
                notificationSound = notificationToneUri
            }
            // Tries the user's tone, or the system default URI when none is set; if that URI
            // cannot be opened, the bundled raw sound is used instead.
            try {
                Timber.d("notificationToneUri was not null, setting data source")
                mediaPlayer.setDataSource(context, notificationSound)
            } catch (e: IOException) {
                Timber.w("There was problem setting the data source")
                val fileDescriptor = context.resources.openRawResourceFd(R.raw.new_message)
                fileDescriptor?.let {
                    mediaPlayer.setDataSource(
                        it.fileDescriptor,
                        it.startOffset,
                        it.length
                    )
                    // The caller owns the AssetFileDescriptor and may close it once setDataSource
                    // returns.
                    it.close()
                }
            }
            // prepare is synchronous, so the player is ready for start or seekTo once it returns.
            mediaPlayer.prepare()
        } catch (e: IOException) {
            Timber.e(String.format("Error setting up incoming call MediaPlayer: %s", e.message))
        }
        return mediaPlayer
    }

    /**
     * Abandon audio focus after [requestAudioFocus]
     *
     * @param context The [Context] able to supply the [AudioManager]
     */
    @JvmStatic
    fun abandonAudioFocus2(context: Context) {
        // Abandons the cached request but keeps it in focusRequest, so a later requestAudioFocus
        // reuses the same object.
        focusRequest?.let {
            AudioManagerCompat.abandonAudioFocusRequest(
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
                it
            )
        }
    }

    /**
     * Request for [AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE] using backwards-compatible
     * [AudioFocusRequestCompat]
     *
     * @param context The [Context] able to supply the [AudioManager]
     */
    @JvmStatic
    fun requestAudioFocus(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Reuses the cached request if one exists; otherwise builds an exclusive transient request
        // tagged as speech for voice communication and stores it.
        val request = focusRequest ?:
                AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(
                        AudioAttributesCompat.Builder()
                            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributesCompat.USAGE_VOICE_COMMUNICATION)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(AudioFocusChangeHandler())
                    .build()
                        .also { focusRequest = it }
        // The result is only logged; a denied request changes nothing here.
        val res = AudioManagerCompat.requestAudioFocus(audioManager, request)
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.d("Audio focus received")
        } else {
            Timber.d("Audio focus NOT received")
        }
    }

    @Throws(IOException::class)
    fun startRecording(context: Context) {

        //lower music audio
        val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Listener for the recording's audio focus
        focusListener = AudioFocusListener()

        // Check if playback already in process - otherwise, no point requesting focus!
        if (audioManager.isMusicActive) {
            // Focus is requested on the voice-call stream only when other audio is playing;
            // stopRecording still abandons with this listener either way.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        recorder = MediaRecorder()

        recorder?.let {
            // MediaRecorder needs this order: source, output format, encoder and its settings,
            // output file, then prepare and start; any other order throws IllegalStateException.
            it.setAudioSource(MediaRecorder.AudioSource.MIC)
            it.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            it.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // AAC at 128000 bits per second, sampled at 44100 Hz.
            it.setAudioEncodingBitRate(128000)
            it.setAudioSamplingRate(44100)

            // Every recording uses the same fixed name, so each one overwrites the last.
            fileName = "temp999007111Audio.3ga"

            val file = File(context.filesDir, fileName)
            // FileOutputStream creates or truncates the file, so each recording starts from an
            // empty file.
            val fos = FileOutputStream(file)
            fos.use { stream ->
                it.setOutputFile(stream.fd)

                it.prepare()
            }
            it.start()
        }
        // Set only after start returns; any exception above propagates to the caller.
        recording = true
    }

    fun stopRecording(context: Context) {
        //Unlock Music
        val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Abandons with the listener from the latest startRecording, whether or not focus was
        // requested there.
        audioManager.abandonAudioFocus(focusListener)

        // With a null recorder there is nothing to stop, and the method only abandons focus.
        if (recorder !=null) {
            try {
                recorder!!.stop()
                recording = false
                recorder!!.release()
                recorder = null
            } catch (e: Exception) {
                // stop throws when no valid data was recorded, for example when it follows start
                // too quickly; the recorder is still released and the partial file removed.
                recording = false
                recorder?.release()
                recorder = null
                // Resolved against the application context's filesDir, the same directory
                // startRecording wrote to.
                if (fileName != null) { val applicationContext = SaltIMApplication.AppHelper.getInstance().applicationContext
                    val file = File(applicationContext.filesDir, fileName)
                    if (file.exists()) {
                        val res = file.delete()
                        if (res) {
                            Timber.d("Deleted unused audio message file")
                        } else {
                            Timber.d("Failed to delete unused ")
                        }
                    } else {
                        Timber.w("No unused audio file to delete as it doesn't exist")
                    }
                }
            }
        }
    }
}
