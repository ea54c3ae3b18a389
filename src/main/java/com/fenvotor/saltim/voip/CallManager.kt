/*
 * Coordinates one-to-one VoIP calls as a bound Android service. It starts outgoing calls only
 * after checking that XMPP is connected and that no p2p, GSM or conference call is active. It also
 * reacts to call events on the default EventBus: reject, accept, end, hold, mute, speaker, video,
 * and foreground start and stop. Call state shared with other components lives in injected
 * objects: flags in callService, the current peer in peerConnectionHelper, and tones in
 * callSoundEffectService. onCreate registers for events and for cellular call-state changes, and
 * onDestroy undoes both. Foreground promotion takes two steps: onStartForeground stores the
 * notification and starts this service, then onStartCommand passes it to startForeground.
 */
package com.fenvotor.saltim.voip

import android.app.Notification
import app.di.InjectedService
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.Toast


import app.call.CallAudioManager
import app.callstate.MessageStore
import callcore.RejectDelayTask
import callevents.RemoteMediaStreamEvent
import callevents.RemoteVideoEnabledEvent
import app.callstate.MessageStore as ScreenLockManager
import callcore.TerminateDelayTask
import callstate.VideoStateEvent
import app.voip.call.CallStateFlags
import app.voip.call.CallStateHelper
import app.voip.call.HoldTonePlayer
import org.joda.time.DateTime

import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.services.MediaPlayerService

import dagger.hilt.android.AndroidEntryPoint

import events.AcceptCallEvent
import callevents.EndCallEvent
import callevents.HoldRequestEvent
import events.MainThreadEvent
import callevents.MuteEvent
import callevents.RejectCallEvent
import events.RejectFromNotificationEvent
import events.SpeakerEvent
import events.StartForegroundEvent
import events.StopForegroundEvent

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.jivesoftware.smack.SmackException

import app.calls.signaling.CallManager2
import app.calls.signaling.MingleExtension
import peerhandler.PeerHandlerService
import callstate.CallPeerState as PeerState
import permission.PermissionChecker
import app.device.PreferenceService

import fenvotor.com.saltim.R

import app.ui.datetime.ConversationSettings

import timber.log.Timber

import app.chat.XmppConnectionService

/**
 * Hilt injects every lateinit field below before onCreate runs, so onCreate can already use
 * permissionService and systemService.
 */
@AndroidEntryPoint
class CallManager : InjectedService() {

    /**
     * Returned by every onBind call, so all bound clients reach this same service instance through
     * LocalBinder.
     */
    val binder = LocalBinder()

    /**
     * Written only by onStartForeground and read in onStartCommand. While it is still null,
     * Android 14 and later skip the startForeground call entirely.
     */
    var foregroundNotification: Notification? = null

    @Inject
    lateinit var xmppConnectionService: XmppConnectionService
    @Inject
    lateinit var peerConnectionHelper: CallManager2

    @Inject
    lateinit var callEventBus: MessageStore

    @Inject
    lateinit var peerHandlerService: PeerHandlerService

    @Inject
    lateinit var callService: CallStateFlags
    @Inject
    lateinit var screenLockManager: ScreenLockManager
    @Inject
    lateinit var callAudioManager: CallAudioManager
    @Inject
    lateinit var callSoundEffectService: HoldTonePlayer
    @Inject
    lateinit var callConnectionStatusService: CallStateHelper
    @Inject
    lateinit var permissionService: PermissionChecker
    @Inject
    lateinit var systemService: ConversationSettings
    @Inject
    lateinit var preferenceService: PreferenceService

    /**
     * Ensures the telephony listener is registered only once, and that onDestroy unregisters only
     * a listener that was actually registered.
     */
    var isListening = false

    /***
     * Listens for changes of the GSM/cellular call state and updates the
     * p2p call accordingly
     */
    val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            // state indexes the array directly: CALL_STATE_IDLE is 0, RINGING is 1 and OFFHOOK is
            // 2.
            Timber.d("Current telephony state: %s", arrayOf("idle", "ringing", "active")[state])
            // With no current p2p peer, only the tone stop at the end of this method applies.
            val currentPeer = peerConnectionHelper.currentPeer
            if (currentPeer != null) {
                val p2pCallState = currentPeer.status
                // For a non-ringing state, only an OFFHOOK cellular call during an IN_PROGRESS p2p
                // call has an effect: it posts a hold request. Returning to IDLE does not lift the
                // hold here.
                if (state != TelephonyManager.CALL_STATE_RINGING) {
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK && p2pCallState == PeerState.IN_PROGRESS) {
                        EventBus.getDefault().post(HoldRequestEvent(true))
                    }
                } else if (p2pCallState != null) {
                    // When a cellular call rings, an unanswered incoming p2p call is rejected and
                    // an unanswered outgoing one is ended. Both cases stamp lastUpdateTime, and
                    // calls in other states, such as IN_PROGRESS, wait for OFFHOOK.
                    when (p2pCallState) {
                        PeerState.RECEIVED_INITIATE -> {
                            EventBus.getDefault().post(RejectCallEvent())
                            callService.lastUpdateTime = DateTime().millis
                        }

                        PeerState.SENT_INITIATE, PeerState.RECEIVED_INITIATE_ACK -> {
                            callService.lastUpdateTime = DateTime().millis
                            EventBus.getDefault().post(EndCallEvent())
                        }

                        else -> Unit
                    }
                } else {
                    Timber.e("The current state was null")
                }
            }
            /*
             * Stop the calling sound once the GSM call is active
             */
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // If soundPool is null, the safe call does nothing.
                callSoundEffectService.soundPool?.stop(callSoundEffectService.streamId)
            }
        }
    }

    /**
     * With MPop enabled, an outgoing call starts to every JID in contact.jids, one after another;
     * otherwise only contact.jid is called. For three JIDs, setCalling(false), loadHoldTone and
     * startOutgoingCall2 each run three times. contact.jids must be non-null when MPop is on, or
     * the !! throws.
     */
    fun initCallForContact(contact: Contact, isVideoCall: Boolean) {
        if (xmppConnectionService.isConnected) {
            Timber.i("[CALL-LOG] initCall() onCallListener is connected")
            // This is the only branch that starts a call. Every other connected case falls through
            // to a log line and the busy toast.
            if (!callConnectionStatusService.isInCall() && !peerHandlerService.isGsmCall()) {
                val jids: List<String> =
                    if (preferenceService.isMPopEnabled()) contact.jids!! else listOf(contact.jid)
                for (jid in jids) {
                    Timber.i("[CALL-LOG] initCall for JID: $jid")
                    Timber.i("[CALL-LOG] initCall() we're not on a call or GSM call")
                    callEventBus.setCalling(false)
                    callSoundEffectService.loadHoldTone()
                    peerConnectionHelper.startOutgoingCall2(jid, isVideoCall)
                }
                return
            }
            when {
                peerHandlerService.isGsmCall() -> {
                    Timber.i("[CALL-LOG] Cannot init call as we're currently on a GSM call")
                }

                // Checks the call through the helper's own peerHandlerService and current peer, a
                // different route from the isInCall() test above.
                callConnectionStatusService.peerHandlerService.isInCall(
                    callConnectionStatusService.peerConnectionHelper.currentPeer
                ) -> {
                    // Falls back to an empty id when there is no current peer, so the log line
                    // still formats.
                    val id = if (peerConnectionHelper.currentPeer != null) peerConnectionHelper.currentPeer!!.callId else ""
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a call. Id: %s",
                        id
                    )
                }

                isInConferenceCall() -> {
                    val name = getCurrentRoomName()
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a conference call. Id: %s",
                        name
                    )
                }
            }
            Toast.makeText(this, getString(R.string.already_on_call_call_contact), Toast.LENGTH_SHORT).show()
        } else {
            Timber.i("[CALL-LOG] initCall() we're not connected. Cannot make a call")
            // Nothing is queued or retried; the user only sees the network toast.
            Toast.makeText(this, getString(R.string.waiting_for_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Single-JID form of initCallForContact with identical busy checks and toasts. The JID is
     * logged before the connectivity check.
     */
    fun initCall2(userJid: String, isVideoCall: Boolean) {
        Timber.i("[CALL-LOG] initCall for JID: $userJid")
        if (xmppConnectionService.isConnected) {
            Timber.i("[CALL-LOG] initCall() onCallListener is connected")
            if (!callConnectionStatusService.isInCall() && !peerHandlerService.isGsmCall()) {
                Timber.i("[CALL-LOG] initCall() we're not on a call or GSM call")
                callEventBus.setCalling(false)
                callSoundEffectService.loadHoldTone()
                peerConnectionHelper.startOutgoingCall2(userJid, isVideoCall)
                return
            }
            when {
                peerHandlerService.isGsmCall() -> {
                    Timber.i("[CALL-LOG] Cannot init call as we're currently on a GSM call")
                }

                callConnectionStatusService.peerHandlerService.isInCall(
                    callConnectionStatusService.peerConnectionHelper.currentPeer
                ) -> {
                    val id = if (peerConnectionHelper.currentPeer != null) peerConnectionHelper.currentPeer!!.callId else ""
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a call. Id: %s",
                        id
                    )
                }

                isInConferenceCall() -> {
                    val name = getCurrentRoomName()
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a conference call. Id: %s",
                        name
                    )
                }
            }
            Toast.makeText(this, getString(R.string.already_on_call_call_contact), Toast.LENGTH_SHORT).show()
        } else {
            Timber.i("[CALL-LOG] initCall() we're not connected. Cannot make a call")
            Toast.makeText(this, getString(R.string.waiting_for_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The user answered an incoming call on the call screen: as for an outgoing call, the
     * proximity lock starts off and the hold tone is loaded.
     */
    fun onCallAnswered() {
        // Unlike the outgoing path, no call is started here; only the proximity flag and the tone
        // are prepared.
        Timber.i("[CALL-LOG] onCallAnswered()")
        callEventBus.setCalling(false)
        callSoundEffectService.loadHoldTone()
    }

    /**
     * Safe to call repeatedly: both the EventBus registration and the telephony listener are added
     * at most once. On Android 12 and later without phone-state permission, it returns after the
     * EventBus registration. isListening then stays false, so a later call can still add the
     * listener.
     */
    fun startCallStateMonitoring() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!permissionService.hasPhoneStatePermission()) return
        }

        if (!isListening) {
            val telephonyManager =
                systemService.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // LISTEN_CALL_STATE delivers only onCallStateChanged callbacks to phoneStateListener.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            isListening = true
        }
    }

    /**
     * Resets the mute, speaker and video flags before signalling the rejection, so the next call
     * starts from these defaults.
     */
    fun rejectCall() {
        Timber.i("[CALL-LOG] reject() - cancelling incoming p2p call notification")
        NotificationHelper.cancelIncomingP2PCallNotification(this)
        callService.isMuted = false
        callService.isSpeakerOn = false
        callService.isVideoEnabled = false
        peerConnectionHelper.rejectCall()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Registration happens here, so the service handles events only while it is alive.
        startCallStateMonitoring()
    }

    override fun onDestroy() {
        // Unregisters from the bus and the telephony listener before super.onDestroy. LISTEN_NONE
        // stops all telephony callbacks to the listener.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        if (isListening) {
            val telephonyManager =
                systemService.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            isListening = false
        }
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(rejectCallEvent: RejectCallEvent?) {
        Timber.i("[CALL-LOG] onEvent(reject) call reject()")
        rejectCall()
    }

    /**
     * EventBus also delivers each VideoStateEvent to onEvent(VideoStateEvent) below, so one event
     * both sets this flag and sends the camera message.
     */
    @Subscribe
    fun onLocalVideoToggled(videoStateEvent: VideoStateEvent) {
        callService.isScreenSharing =
            videoStateEvent.enabled
    }

    @Subscribe
    fun onRemoteMediaStreamReceived(remoteVideoEvent: RemoteMediaStreamEvent?) {
        callService.isRinging =
            remoteVideoEvent != null
    }

    @Subscribe
    fun onRemoteVideoToggled(remoteVideoToggledEvent: RemoteVideoEnabledEvent) {
        callService.isConnected = remoteVideoToggledEvent.enabled
    }

    // Below Android 14 the service is promoted to the foreground directly; from Android 14 on
    // the stored notification is started with the phone-call service type.
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Uses notification id 1, the same id that onEvent(EndCallEvent) cancels.
            startForeground(1, foregroundNotification)
        } else {
            Timber.d("Robin - this is being called - in call manager")
            foregroundNotification?.let {
                startForeground(1, it, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    @Subscribe
    fun onStartForeground(startForeGroundEvent: StartForegroundEvent) {
        // The notification is stored before startForegroundService, so the resulting
        // onStartCommand finds it.
        foregroundNotification = startForeGroundEvent.notification
        val videoIntent = Intent(
            SaltIMApplication.getInstance().applicationContext,
            CallManager::class.java
        )
        SaltIMApplication.getInstance().applicationContext.startForegroundService(videoIntent)
    }

    @Subscribe
    fun onStopForeground(stopForeGroundEvent: StopForegroundEvent?) {
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    @Subscribe
    fun onEvent(rejectCallFromNotificationEvent: RejectFromNotificationEvent?) {
        Timber.i("[CALL-LOG] onEvent(rejectFromNotification) calling reject and app is going Background")
        rejectCall()
        // Handler() uses the calling thread's Looper. RejectDelayTask runs on that thread 3.5 s
        // after the rejection was signalled.
        Handler().postDelayed(RejectDelayTask(), 3500)
    }

    @Subscribe
    fun onEvent(acceptCallFromNotificationEvent: AcceptCallEvent) {
        Timber.i("[CALL-LOG] onEvent(acceptFromNotification). cancelling incoming p2p call notification")
        // Cancels the incoming-call notification before opening the call screen, so it does not
        // stay visible.
        NotificationHelper.cancelIncomingP2PCallNotification(this)
        val partnerName =
            acceptCallFromNotificationEvent.name
        Timber.i("[CALL-LOG] startIncomingCallFromNotification()")
        val intent = CallActivity.createStartIntent(
            this, partnerName
        )
        // With these extras, CallActivity is told the call is incoming and already answered.
        // IS_VIDEO_CALL passes the event's isVideo choice along.
        intent.putExtra("EXTRA_INCOMING_MODE", true)
        intent.putExtra(
            "EXTRA_ALREADY_ANSWERED",
            true
        )
        intent.putExtra("IS_VIDEO_CALL", acceptCallFromNotificationEvent.isVideo)
        this.startActivity(intent)
    }

    @Subscribe
    fun onEvent(terminateEvent: EndCallEvent?) {
        Timber.i("[CALL-LOG] onEvent(terminate)")
        // A peer counts as present if there is a current peer or any entry in peers. In that case
        // endCall does the teardown; otherwise this method clears the local call state itself.
        val isPeerPresent =
            callConnectionStatusService.peerConnectionHelper.currentPeer != null ||
                callConnectionStatusService.peerConnectionHelper.peers.isNotEmpty()
        run {
            if (isPeerPresent) {
                Timber.i("[CALL-LOG] onEvent(terminate) we're on a p2p call. End call")
                peerConnectionHelper.endCall()
            } else {
                Timber.i("[CALL-LOG] onEvent(terminate) we're on a non p2p call. cleanup call state")
                Timber.d("[CALL-LOG] Cleaning Call State")
                // Releases the wake lock only when enabled is set.
                // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until nothing is near
                // the sensor.
                if (screenLockManager.enabled) {
                    screenLockManager.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                }
                screenLockManager.enabled = false
                callService.isScreenSharing = false
                callService.isConnected = false
                callService.isRinging = false
                callAudioManager.endCall()
                callService.isSpeakerOn = false
                callService.isMuted = false
                callService.isVideoEnabled = false
                callSoundEffectService.soundPool?.stop(callSoundEffectService.streamId)
                // Once released, the pool is unusable. The outgoing and answer paths call
                // loadHoldTone before the next call.
                callSoundEffectService.soundPool?.release()
                // Clears every sticky event on the default bus, not only call-related ones.
                EventBus.getDefault().removeAllStickyEvents()
                EventBus.getDefault().post(MainThreadEvent())
                NotificationHelper.cancelOngoingNotification()
                NotificationHelper.cancelOutgoingNotification()
                stopForeground(true)
            }
            // Runs on both paths, so mute, speaker and video flags are always reset when a call
            // ends.
            callService.isMuted = false
            callService.isSpeakerOn = false
            callService.isVideoEnabled = false
            /*
             * Stopping the media player and the calling sound
             */
            with(this) {
                // Stops the ringing media service and the calling tone whichever path ran above.
                stopService(Intent(this, MediaPlayerService::class.java))
                callSoundEffectService.soundPool?.stop(callSoundEffectService.streamId)
            }
        }
        // Removes notification id 1, the one used for the foreground service. TerminateDelayTask
        // runs 3.5 s later on this thread's Looper.
        NotificationHelper.cancelNotification(1, this)
        Handler().postDelayed(TerminateDelayTask(), 3500)
    }

    @Subscribe
    fun onEvent(holdRequestEvent: HoldRequestEvent) {
        // hold=true sends a hold and marks the peer SENT_HOLD; false sends a resume and returns
        // the peer to IN_PROGRESS. isMuted follows hold. A current peer must exist, or the !!
        // throws.
        val hold = holdRequestEvent.hold
        Timber.i("[CALL-LOG] onEvent(hold). is activated? %s", hold)
        callService.isMuted = hold
        Timber.i("[CALL-LOG] -> hold. activated? $hold isSilent? false")
        val messageService = peerConnectionHelper.mingleMessageService
        if (hold) {
            messageService.sendHold(
                peerConnectionHelper.currentPeer!!.peerJid,
                peerConnectionHelper.currentPeer!!.callId,
                true
            )
            peerConnectionHelper.currentPeer!!.updateStatus(PeerState.SENT_HOLD)
        } else {
            messageService.sendHold(
                peerConnectionHelper.currentPeer!!.peerJid,
                peerConnectionHelper.currentPeer!!.callId,
                false
            )
            peerConnectionHelper.currentPeer!!.updateStatus(PeerState.IN_PROGRESS)
        }
        // The second argument is false, matching the "isSilent? false" log line above.
        peerConnectionHelper.currentPeer!!.updateHold(hold, false)
    }

    @Subscribe
    fun onEvent(videoStateEvent: VideoStateEvent) {
        val enabled = videoStateEvent.enabled
        Timber.i("[VIDEO-CALL] sending mingle video toggled. Enabled? $enabled")
        // Needs a current peer. If the connection is null, nothing is sent and no error is raised.
        val peerJid = peerConnectionHelper.currentPeer!!.peerJid
        val callId = peerConnectionHelper.currentPeer!!.callId
        val connectionService = peerConnectionHelper.mingleMessageService.xmppConnectionService
        if (connectionService.connection != null) {
            try {
                // Builds a CAMERA mingle action whose value is "ON" or "OFF". Only
                // NotConnectedException is caught, so other failures propagate to EventBus.
                val message = MingleExtension.create(
                    peerJid,
                    callId,
                    null,
                    MingleExtension.MingleAction.CAMERA,
                    if (enabled) "ON" else "OFF",
                    HashMap()
                )
                connectionService.connection?.sendStanza(message)
            } catch (e: SmackException.NotConnectedException) {
                Timber.e("Error sending a message: $e")
            }
        }
    }

    @Subscribe
    fun onEvent(speakerEvent: SpeakerEvent) {
        Timber.i("[CALL-LOG] onEvent(speakerEvent). is activated? %s", speakerEvent.enabled)
        callService.isSpeakerOn = speakerEvent.enabled
        // Applies the stored flag, so the audio route and callService.isSpeakerOn always agree.
        callAudioManager.setSpeakerOn(callService.isSpeakerOn)
    }

    @Subscribe
    fun onEvent(microphoneEvent: MuteEvent) {
        Timber.i("[CALL-LOG] onEvent(microphone). is activated? %s", microphoneEvent.muted)
        // Both writes use the negation of muted: muted=true stores false and calls
        // updateMute(false). With no current peer, only the flag changes.
        callService.isVideoEnabled = !microphoneEvent.muted
        peerConnectionHelper.currentPeer?.updateMute(!microphoneEvent.muted)
    }

    inner class LocalBinder : Binder() {
        /**
         * Gives in-process bound clients direct access to this service instance.
         */
        fun getService(): CallManager = this@CallManager
    }

    companion object {
        @JvmStatic
        fun getCurrentRoomName(): String {
            return if (SaltIMApplication.getInstance().getConferenceManager() == null) {
                ""
            } else if (SaltIMApplication.getInstance().getConferenceManager()?.activeConference != null) {
                SaltIMApplication.getInstance().getConferenceManager()!!.activeConference!!.chat!!.room!!.toString()
            } else ""
        }

        @JvmStatic
        fun isInConferenceCall(): Boolean =
            SaltIMApplication.getInstance().getConferenceManager() != null && SaltIMApplication.getInstance().getConferenceManager()?.isInConference() == true

    }
}
