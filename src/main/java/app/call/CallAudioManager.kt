/*
 * Routes call audio between the earpiece, the speaker and a Bluetooth headset over SCO. The
 * constructor saves the current audio mode, asks for the headset profile proxy without waiting for
 * it, and builds two broadcast receivers. startCall registers the receivers and starts SCO.
 * endCall stops SCO, restores the saved mode and unregisters the receivers. The fields headset
 * (set by the proxy listener) and audioManager are shared by the receivers and every public
 * method. permissionChecker must be assigned before the proxy connects and before endCall or
 * setSpeakerOn runs, or the lateinit read throws.
 */
package app.call

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import app.ui.datetime.ConversationSettings
import permission.PermissionChecker
import timber.log.Timber

class CallAudioManager(val context: Context, systemService: ConversationSettings) {

    /**
     * Read in the proxy callback and in isHeadsetConnected; it is not set in the constructor.
     */
    lateinit var permissionChecker: PermissionChecker

    /**
     * Stays null until the proxy listener connects and becomes null again on disconnect;
     * isHeadsetConnected treats null as no headset.
     */
    private var headset: BluetoothHeadset? = null
    val audioManager : AudioManager
    private var bluetoothState = 0
    private val scoReceiver : BroadcastReceiver
    private val headsetReceiver : BroadcastReceiver

    /**
     * Captured once in init, so endCall restores the mode in effect when this object was built,
     * not when startCall ran.
     */
    var savedAudioMode: Int
    private val scoFilter : IntentFilter
    private val headsetFilter : IntentFilter

    init {

        // Null on devices without Bluetooth; then no proxy is requested and headset stays null.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        this.audioManager = systemService.getAudioManager()

        val listener = object : BluetoothProfile.ServiceListener {
            // Logs connected device names only when both BLUETOOTH and BLUETOOTH_CONNECT are
            // granted; headset is stored regardless.
            @RequiresApi(Build.VERSION_CODES.P)
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = proxy as BluetoothHeadset

                    if (ContextCompat.checkSelfPermission(permissionChecker.context, android.Manifest.permission.BLUETOOTH ) == PackageManager.PERMISSION_GRANTED) {

                        if (ContextCompat.checkSelfPermission(permissionChecker.context, android.Manifest.permission.BLUETOOTH_CONNECT ) == PackageManager.PERMISSION_GRANTED) {
                            headset!!.connectedDevices
                                .forEach { Timber.i("[CALL-AUDIO-MGR] bluetooth headset connected: ${it.name}") }
                        }
                    }

                }
            }

            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.HEADSET) {
                    Timber.i("[CALL-AUDIO-MGR] bluetooth headset disconnected")
                    headset = null
                }
            }
        }

        // The listener fires later on its own, so headset can still be null when startCall or
        // setSpeakerOn first runs.
        bluetoothAdapter?.getProfileProxy(context, listener, BluetoothProfile.HEADSET)

        this.savedAudioMode = audioManager.mode

        this.scoReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    // A missing extra defaults to -1, which reaches the error branch and stops
                    // SCO.
                    val state: Int = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)

                    when (state) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                            Timber.i("[CALL-AUDIO-MGR] SCO connected")
                            // Keeps isBluetoothScoOn in step with the SCO link. This is how
                            // setSpeakerOn(false), which only calls startBluetoothSco, gets the
                            // flag set again.
                            audioManager.isBluetoothScoOn = true
                        }
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                            Timber.i("[CALL-AUDIO-MGR] SCO disconnected")
                            audioManager.isBluetoothScoOn = false
                        }
                        AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                            Timber.i("[CALL-AUDIO-MGR] SCO connecting")
                        }
                        -1 -> {
                            Timber.i("[CALL-AUDIO-MGR] SCO error. Stopping SCO")
                            stopSco()
                        }
                    }
                }
            }
        }

        this.scoFilter = IntentFilter().apply {
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        }

        this.headsetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    when(intent.action) {
                        BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                            // A missing EXTRA_STATE defaults to 0, the value of
                            // BluetoothProfile.STATE_DISCONNECTED, so it stops SCO. Only
                            // connection-state broadcasts are acted on. Other actions in
                            // headsetFilter fall through the outer when.
                            when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)) {
                                BluetoothHeadset.STATE_AUDIO_CONNECTED -> {
                                    Timber.i("[CALL-AUDIO-MGR] BT Headset audio connected")
                                }
                                BluetoothHeadset.STATE_AUDIO_DISCONNECTED -> {
                                    Timber.i("[CALL-AUDIO-MGR] BT Headset audio disconnected")
                                }
                                BluetoothProfile.STATE_CONNECTED -> {
                                    Timber.i("[CALL-AUDIO-MGR] BT Headset connected")
                                    Timber.i("[CALL-AUDIO-MGR] startSCO")
                                    // A headset that connects mid-call repeats startCall's
                                    // sequence: communication mode, SCO flag, then
                                    // startBluetoothSco.
                                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                                    audioManager.isBluetoothScoOn = true
                                    audioManager.startBluetoothSco()
                                }
                                BluetoothProfile.STATE_CONNECTING -> {
                                    Timber.i("[CALL-AUDIO-MGR] BT Headset connecting")
                                }
                                BluetoothProfile.STATE_DISCONNECTED -> {
                                    Timber.i("[CALL-AUDIO-MGR] BT Headset disconnected")
                                    // Stops SCO only; the audio mode stays in communication until
                                    // endCall restores it.
                                    stopSco()
                                }
                                BluetoothProfile.STATE_DISCONNECTING -> {
                                    Timber.i("[CALL-AUDIO-MGR] BT Headset disconnecting")
                                }
                            }
                        }
                    }
                }
            }
        }

        this.headsetFilter = IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
        }
    }

    /**
     * Stops SCO before restoring the mode, then unregisters both receivers. Each step runs even if
     * an earlier receiver was never registered.
     */
    fun endCall() {

        Timber.i("[CALL-AUDIO-MGR] call ended")

        if (isHeadsetConnected()) {
            Timber.i("[CALL-AUDIO-MGR] call ended with BT headset connected. Stopping SCO")
            stopSco()
        }

        // Restore the original audio settings
        audioManager.mode = savedAudioMode

        // unregisterReceiver throws IllegalArgumentException for an unregistered receiver.
        // Catching it lets endCall run without a prior startCall, or run twice.
        try {
            context.unregisterReceiver(scoReceiver)
        } catch (e: Exception) {
            // receiver was not registered
        }

        try {
            context.unregisterReceiver(headsetReceiver)
        } catch (e: Exception) {
            // receiver was not registered
        }
    }

    /**
     * Registers the receivers before starting SCO, so the SCO state broadcasts that follow reach
     * scoReceiver.
     */
    fun startCall() {
        Timber.i("[CALL-AUDIO-MGR] call started")
        ContextCompat.registerReceiver(context, scoReceiver, scoFilter, ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(context, headsetReceiver, headsetFilter, ContextCompat.RECEIVER_EXPORTED)
        // SCO is requested whether or not a headset is connected. Only an already active
        // speakerphone skips it.
        if (!audioManager.isSpeakerphoneOn) {
            Timber.i("[CALL-AUDIO-MGR] startSCO")
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isBluetoothScoOn = true
            audioManager.startBluetoothSco()
        }
    }

    /**
     * Returns false when the permission is missing, the proxy has not connected yet, or the proxy
     * lists no connected devices.
     */
    private fun isHeadsetConnected() : Boolean {
        return if (permissionChecker.hasBluetoothPermission()) {
                headset?.connectedDevices?.isNotEmpty() ?: false
            } else {
                false
            }
    }

    /**
     * Turning the speaker on tears SCO down. Turning it off only requests SCO, and scoReceiver
     * sets isBluetoothScoOn once the link connects. Both happen only with a headset connected. The
     * speakerphone flag is set last in either case.
     */
    fun setSpeakerOn(on: Boolean) {

        Timber.i("[CALL-AUDIO-MGR] setSpeakerOn($on)")

        if (on) {
            Timber.i("[CALL-AUDIO-MGR] speaker enabled")
            if (isHeadsetConnected()) {
                Timber.i("[CALL-AUDIO-MGR] speaker enabled and BT headset connected. Stopping SCO")
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            }
        } else {
            Timber.i("[CALL-AUDIO-MGR] speaker disabled")
            if (isHeadsetConnected()) {
                Timber.i("[CALL-AUDIO-MGR] speaker disabled and BT headset connected. Starting SCO")
                audioManager.startBluetoothSco()
            }
        }

        audioManager.isSpeakerphoneOn = on

        Timber.i("[CALL-AUDIO-MGR] current audio mode: ${audioManager.mode}")
    }

    /**
     * Shared by the SCO error branch, the headset-disconnect branch and endCall.
     */
    private fun stopSco() {
        Timber.i("[CALL-AUDIO-MGR] stopSCO")
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
    }
}
