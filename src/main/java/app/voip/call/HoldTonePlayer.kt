/*
 * Builds a one-stream sound pool for voice-call audio and loads the hold tone into it, keeping its
 * id for playback.
 */
package app.voip.call

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import fenvotor.com.saltim.R

class HoldTonePlayer(private val context: Context) {
    var soundPool: SoundPool? = null

    var soundId: Int = 0
    var streamId: Int = 0

    fun loadHoldTone() {
        soundPool = SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build()
        // Loading is asynchronous, so soundId is set at once but the tone may not play until the
        // pool reports it loaded.
        soundPool?.apply { soundId = load(context, R.raw.onhold, 1) }
    }
}
