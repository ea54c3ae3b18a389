package peerhandler

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import app.call.CallAudioManager
import app.calls.signaling.CallManager2
import app.callstate.CallStateStore
import app.callstate.MessageStore
import app.messaging.MessageSender
import app.messaging.MpopService
import app.notification.service.NotificationService
import app.resources.ResourceService
import app.ui.datetime.ConversationSettings
import app.voip.call.CallStateFlags
import app.voip.call.HoldTonePlayer
import callevents.CallStateChangedEvent
import callstate.CallPeerState
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import com.fenvotor.saltim.services.MediaPlayerService
import events.CallEndEvent
import events.StopForegroundEvent
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import timber.log.Timber
import wakelock.CallWakeLock
import java.util.Date

/**
 * What the peer-to-peer call signalling (app.calls.signaling.CallManager2) does beyond the
 * signalling itself: the state the call screens show, the call log and its copy to the user's other
 * devices, and the end-of-call cleanup of wake locks, tones, audio and notifications.
 */
class PeerHandlerService(
    val context: Context,
    private val callEventBus: CallStateStore,
    resourceService: ResourceService,
    val holdTonePlayer: HoldTonePlayer,
    private val screenLockManager: MessageStore,
    private val callService: CallStateFlags,
    val audioFocusManagerService: CallAudioManager,
    private val systemService: ConversationSettings,
    private val notificationService: NotificationService,
    private val mpopService: MpopService,
    private val messageSender: MessageSender,
    private val callRepository: app.calls.CallManager2
) {

    /** The call's shared flags: start time of the timer, mute, and what the screen shows. */
    val callAudioManagerService: CallStateFlags
        get() = callService

    /** The same flags, read when the call connects to start the screen's timer. */
    val callTimerState: CallStateFlags
        get() = callService

    val callLogUpdater = CallLogUpdater()

    /** Tells the call lists that the call log changed. */
    inner class CallLogUpdater {
        fun refresh() {
            EventBus.getDefault().post(CallEndEvent())
        }
    }

    /** A call with [peer] is set up or running. */
    fun isInCall(peer: CallManager2.CallPeer?): Boolean = peer != null && peer.status?.isEnded != true

    /** A phone (GSM) call holds the audio: in call, or ringing. */
    fun isGsmCall(): Boolean {
        val mode = systemService.getAudioManager().mode
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
    }

    fun receivedInitiateAck(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] receivedInitiateAck() id: %s", peer?.callId)
    }

    fun receivedBusy(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] receivedBusy() id: %s", peer?.callId)
        peer?.let { addCallLog(it, false, true) }
    }

    fun receivedReject(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] receivedReject() id: %s", peer?.callId)
        peer?.let { addCallLog(it, false, true) }
    }

    /** The other side hung up. An incoming call that never connected is a missed call. */
    fun receivedTerminate(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] receivedTerminate() id: %s", peer?.callId)
        peer?.let {
            val missed = isUnanswered(it)
            addCallLog(it, missed, true)
            if (missed) notificationService.createMissedCallNotification()
        }
    }

    /** The call was rejected on another device of this account: this device only stops ringing. */
    fun receivedTerminateRejected(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] receivedTerminateRejected() id: %s", peer?.callId)
    }

    /** The call was answered on another device of this account, which logs it. */
    fun receivedTerminateAccepted(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] receivedTerminateAccepted() id: %s", peer?.callId)
    }

    /** This side ended the call with [peer]; [addLog] is false for devices that another device answered. */
    fun sentTerminate(peer: CallManager2.CallPeer?, addLog: Boolean) {
        Timber.i("[CALL-LOG] sentTerminate() id: %s", peer?.callId)
        if (peer != null && addLog) addCallLog(peer, isUnanswered(peer), true)
    }

    fun sentReject(peer: CallManager2.CallPeer?) {
        Timber.i("[CALL-LOG] sentReject() id: %s", peer?.callId)
        peer?.let { addCallLog(it, isUnanswered(it), true) }
    }

    /**
     * Stores the call in the call log, from the peer's start time (0: never connected) to now, and
     * with [sync] sends the record to this account's other devices.
     */
    fun addCallLog(peer: CallManager2.CallPeer, missed: Boolean, sync: Boolean) {
        val endTime = DateTime().millis
        try {
            callRepository.recordCall(peer.callId, peer.peerJid, peer.isIncoming, missed, peer.callTime, endTime)
        } catch (e: ContactDoesNotExistException) {
            Timber.w("[CALL-LOG] No contact for %s. Call not logged", peer.peerJid)
            return
        }
        if (sync && mpopService.isMPopEnabled()) {
            val startTime = if (peer.callTime == 0L) endTime else peer.callTime
            messageSender.sendCallLogUpdate(peer.callId, peer.peerJid, peer.isIncoming, Date(startTime), Date(endTime))
        }
    }

    /** The call was closed without signalling (connection lost or ICE closed). */
    fun onCallEnded() {
        callLogUpdater.refresh()
    }

    /**
     * A state is shown only for the peer whose call the screens show ([shownPeer]): the call
     * screen gets it as CallStateChangedEvent; a connected call turns the proximity lock on and an
     * ended one cleans up.
     */
    fun updatePeerState(peer: CallManager2.CallPeer, state: CallPeerState, shownPeer: CallManager2.CallPeer) {
        Timber.i("[CALL-LOG] updatePeerState() id: %s -> %s", peer.callId, state)
        if (peer !== shownPeer) return

        state.status?.let { EventBus.getDefault().postSticky(CallStateChangedEvent(it)) }

        if (state == CallPeerState.IN_PROGRESS) {
            screenLockManager.setCalling(true)
            if (screenLockManager.enabled) screenLockManager.wakeLock.acquire()
        } else if (state.isEnded) {
            endCall()
        }
    }

    private fun isUnanswered(peer: CallManager2.CallPeer) = peer.isIncoming && peer.callTime == 0L

    private fun endCall() {
        CallWakeLock.release(context)
        if (screenLockManager.enabled) screenLockManager.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        screenLockManager.enabled = false
        MediaPlayerService.stop(context)
        holdTonePlayer.soundPool?.stop(holdTonePlayer.streamId)
        NotificationHelper.cancelIncomingP2PCallNotification(context)
        NotificationHelper.cancelOutgoingNotification()
        NotificationHelper.cancelOngoingNotification()
        if (callService.isSpeakerOn) callEventBus.changeAudioSpeaker(false)
        audioFocusManagerService.endCall()
        callLogUpdater.refresh()
        EventBus.getDefault().post(StopForegroundEvent())
    }
}
