package com.fenvotor.saltim.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.IBinder
import timber.log.Timber

/**
 * Plays the ringback tone on the call stream while an outgoing call or conference waits for the
 * other side. Started with startService; stop() or stopService ends it.
 */
class MediaPlayerService : Service() {

    private var toneGenerator: ToneGenerator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while the tone plays keeps the one tone.
        if (toneGenerator == null) {
            try {
                toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).also {
                    it.startTone(ToneGenerator.TONE_SUP_RINGTONE)
                }
            } catch (e: RuntimeException) {
                Timber.e("Failed to start the ringback tone: %s", e)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        toneGenerator?.let {
            it.stopTone()
            it.release()
        }
        toneGenerator = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, MediaPlayerService::class.java))
        }
    }
}
