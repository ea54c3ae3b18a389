package com.fenvotor.saltim.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import timber.log.Timber

/**
 * Watches where a conference's audio goes: a wired headset plugged in or out, or a Bluetooth
 * headset's audio (SCO) connecting or dropping, tells the listener the route changed.
 */
class CallAudioRouter(val context: Context, private val listener: AudioRouteListener) {

    interface AudioRouteListener {
        fun onAudioRouteChanged()
    }

    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val bluetoothHelper = BluetoothHelper()

    /** Stops Bluetooth headset audio. */
    inner class BluetoothHelper {
        fun stop() {
            Timber.v("KAI-BT -> stop SCO")
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
    }

    val audioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.v("KAI-BT -> audio route broadcast %s", intent?.action)
            listener.onAudioRouteChanged()
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(AudioManager.ACTION_HEADSET_PLUG)
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        }
        ContextCompat.registerReceiver(context, audioReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }
}
