/*
 * Runs one-to-one and multi-device voice and video calls, with XMPP messages for signaling and
 * WebRTC for media. connected() registers stanzaListener, which sends each mingle action
 * (initiate, acks, offer, answer, transport info, terminate, hold, mute, camera) to currentPeer or
 * to a peer looked up by bare jid. CallSdpObserver and CallPeerObserver drive each CallPeer's
 * PeerConnection and send the SDP and ICE candidates it produces back through sendMingleMessage.
 * These paths share state: currentPeer, the peers map, the cached SDP observers, a buffered answer
 * with its queued candidates, and several Handler timers. endCall, rejectCall and closeCall each
 * finish in cleanupCall, which releases connections on the main thread and resets that state. The
 * lateinit services must be assigned before connected() or any call path runs.
 */
package app.calls.signaling

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import callevents.CallCancelledEvent
import events.StartForegroundEvent
import callevents.EndCallEvent
import callevents.RejectCallEvent
import callevents.UserAnsweredCallEvent
import org.greenrobot.eventbus.EventBus as EventDispatcher
import callevents.CallEventsService
import callevents.CallStateChangedEvent
import callevents.CallStateEvent
import callevents.HoldStateChangedEvent
import callevents.LocalVideoTrackEvent
import callevents.MuteStateChangedEvent
import callevents.RemoteMediaStreamEvent
import callevents.RemoteVideoEnabledEvent
import app.call.CallStatsPoller
import app.call.PeerConnectionObserverBase
import callservices.CallStatsLoggerService
import callservices.MingleMessageService
import peerhandler.PeerHandlerService
import callservices.VideoCaptureService
import callservices.WebRtcCallService
import callstate.CallPeerState
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.receivers.EventBusReceiver
import com.fenvotor.saltim.services.MediaPlayerService
import app.profile.AppConfig
import app.util3.JidUtils
import app.lockscreen.LockScreenPauseService
import org.jivesoftware.smack.AbstractConnectionListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.NotFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import app.device.PreferenceService
import fenvotor.com.saltim.R
import org.joda.time.DateTime as Timestamp
import timber.log.Timber
import wakelock.CallWakeLock
import app.chat.XmppConnectionService
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Extends Smack's AbstractConnectionListener, so the XMPP connection's connect and close callbacks
 * add and remove the signaling listener. callActive starts true, so the first closeCall writes a
 * call log entry.
 */
class CallManager2(
        private val videoCaptureService: VideoCaptureService,
        val mingleMessageService: MingleMessageService,
        val webRTCCallService: WebRtcCallService,
        private val callStatsLoggerService: CallStatsLoggerService) : AbstractConnectionListener() {

    /**
     * Told that a call is in progress when ICE connects and that it is not when ICE disconnects;
     * it must be set before the first ICE state change arrives.
     */
    lateinit var lockScreenPauseService: LockScreenPauseService

    companion object {
        /**
         * Runs once when the companion object is first used. It registers the mingle element
         * parser with Smack's ProviderManager, so incoming messages carry a MingleExtension that
         * stanzaListener can read.
         */
        init {
            ProviderManager.addExtensionProvider("mingle", "http://www.saltim.com/sm", MingleExtension.MingleParser())
        }

        /**
         * Only the exact attribute value "1" marks a video call. A missing video attribute, or any
         * other value such as "0" or "true", gives false. The manager argument is not used.
         */
        private fun isVideoCall(manager: CallManager2, extension: MingleExtension): Boolean {
            val parameters = extension.attributes

            return if (parameters["video"] != null && parameters["video"] == "1") {
                Timber.d("[CALL-LOG] Incoming call is a video call")
                true
            } else {
                Timber.d("[CALL-LOG] Incoming call is an audio call")
                false
            }
        }

        /**
         * Turns down an INITIATE the device cannot take. It sends TERMINATE with message BUSY,
         * writes and refreshes a call log entry, then marks the peer SENT_BUSY. isGSMCallActive
         * only chooses which line is logged, and the peer is not stored in peers.
         */
        fun sendBusy(manager: CallManager2, peer: CallPeer, isGSMCallActive: Boolean) {
            Timber.i("[CALL-LOG] -> sending TERMINATE-BUSY")

            manager.sendMingleMessage(peer.peerJid, peer.callId, MingleExtension.MingleAction.TERMINATE, "BUSY", HashMap())

            val handler = manager.peerHandlerService
            Timber.i("[CALL-LOG] sentBusy()")
            if (isGSMCallActive) {
                Timber.i("[CALL-LOG] sentBusy() id: " + peer.callId + " as I am on a GSM call")
            } else {
                Timber.i("[CALL-LOG] sentBusy() id: " + peer.callId + " as I'm already on call (" + peer.callId + ")")
            }
            handler.addCallLog(peer, true, false)
            handler.callLogUpdater.refresh()

            peer.updateStatus(CallPeerState.SENT_BUSY)
        }

        /**
         * Goes through every entry in peers. Each entry whose bare jid differs from jidWeResponded
         * is sent a terminate through mingleMessageService, recorded with sentTerminate(entry,
         * true) and marked SENT_TERMINATE. The map itself is left unchanged.
         */
        fun sendTerminateRejected(manager: CallManager2, jidWeResponded: String) {
            Timber.i("[CALL-LOG] -> sending TERMINATE-REJECTED")

            // Tell the other devices to stop ringing
            val iterator = manager.peers.values.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.peerJid != jidWeResponded) {
                    manager.mingleMessageService.terminate(entry.peerJid, entry.callId)
                    manager.peerHandlerService.sentTerminate(entry, true)
                    entry.updateStatus(CallPeerState.SENT_TERMINATE)
                }
            }
        }

        /**
         * Unlike sendTerminateRejected, this sends TERMINATE with message TERMINATED_ACCEPTED
         * through sendMingleMessage and records sentTerminate(entry, false). Example: with peers
         * keyed a and b and jidWeAccepted = a, only b is terminated.
         */
        fun sendTerminateAccepted(manager: CallManager2, jidWeAccepted: String) {
            Timber.i("[CALL-LOG] -> sending TERMINATE-ACCEPTED")

            // The call has been answered on one device.
            // Cancel the call on all the other devices
            val iterator = manager.peers.values.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.peerJid != jidWeAccepted) {
                    manager.sendMingleMessage(entry.peerJid, entry.callId, MingleExtension.MingleAction.TERMINATE,
                            "TERMINATED_ACCEPTED", HashMap())
                    manager.peerHandlerService.sentTerminate(entry, false)
                    entry.updateStatus(CallPeerState.SENT_TERMINATE)
                }
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the manager. ringTimeoutTask rejects
     * a ringing call. It is posted 60 seconds after an incoming INITIATE is taken and removed on
     * accept, reject, terminate or close.
     */
    private var ringTimeoutHandler: Handler = Handler()
    private var ringTimeoutTask: Runnable = Runnable { rejectCall() }
    /**
     * Set by acceptCall and cleared by releasePeerConnections. While it is false, an incoming
     * ANSWER is stored in answerMsg rather than applied.
     */
    private var userAnswered = false
    /**
     * closeCall writes a call log entry only while this is true. endCall, rejectCall and
     * TERMINATED-type messages set it false so closeCall skips that entry; closeCall then sets it
     * back to true.
     */
    private var callActive: Boolean
    /**
     * The peer of the running call, or null when idle. Stanzas matching its call id and bare jid
     * take the current-call branch of stanzaListener; other stanzas are looked up in peers.
     */
    var currentPeer: CallPeer? = null
    /**
     * SDP of an ANSWER that arrived before the user accepted. While it is non-null, incoming ICE
     * candidates are queued in pendingIceCandidates instead of being added to the connection.
     */
    private var answerMsg: String? = null

    // Allows one peer connection per remote device
    val peers = HashMap<String, CallPeer>()
    /**
     * One CallSdpObserver per bare jid, handed out by getSdpObserver and cleared by
     * releasePeerConnections.
     */
    private val sdpObservers = HashMap<String, CallSdpObserver>()

    /**
     * Receives state changes, call log entries and sent or received signals. It is lateinit, so it
     * must be assigned before any stanza or call path runs.
     */
    lateinit var peerHandlerService: PeerHandlerService
    // ICE candidates that arrive while an answer is waiting for the user are queued here
    // and applied once the answer has been handled
    private val pendingIceCandidates: MutableList<IceCandidate> = LinkedList()
    /**
     * Set when ICE reports DISCONNECTED. If it is still set on the next CONNECTED, that event
     * counts as a reconnect and skips the call-start setup; CONNECTED then clears it.
     */
    var iceDisconnected = false
    /**
     * After ICE FAILED, a Handler on closeCallThread that closes the call after 30 seconds, unless
     * a later CONNECTED cancels it first.
     */
    private var failedCallHandler: Handler? = null
    private var closeCallThread: HandlerThread? = null

    /**
     * connectionClosed reads its connection to remove the listener; that connection must be
     * non-null there.
     */
    lateinit var xmppConnectionService: XmppConnectionService
    lateinit var preferenceService: PreferenceService

    /**
     * Runs each CallInitiateTask 1.5 seconds after startOutgoingCall2. endCall removes every task
     * in pendingInitiates from this handler, so an INITIATE still waiting is never sent.
     */
    private var initiateHandler: Handler = Handler()
    private var pendingInitiates = ArrayList<CallInitiateTask>()

    init {
        Timber.i("[CALL-LOG] -> Initialize")

        callActive = true
    }

    /**
     * Registers stanzaListener as a synchronous Smack listener. It receives messages that pass
     * MingleExtension.noConferenceFilter and are not of type error, one at a time in arrival
     * order.
     */
    override fun connected(connection: XMPPConnection) {
        Timber.i("[CALL-LOG] -> Connected. Adding stanza listener")

        val connectionService2 = connection
        val filter = AndFilter(MingleExtension.noConferenceFilter, NotFilter(MessageTypeFilter.ERROR))

        connectionService2.addSyncStanzaListener(stanzaListener, filter)
    }

    /**
     * Removes the listener from the current connection, which must be non-null for the !! to hold.
     * If a call still has a currentPeer, the call is closed locally because signaling can no
     * longer reach the peer.
     */
    override fun connectionClosed() {
        Timber.i("[CALL-LOG] -> Connection closed. Removing stanza listener")

        val connectionService2 = xmppConnectionService.connection!!
        connectionService2.removeSyncStanzaListener(stanzaListener)

        if (currentPeer != null) {
            closeCall()
        }
    }

    /**
     * Checks in this order: MISSED_CALL and INITIATE are handled in any call state; next, stanzas
     * whose call id and bare sender jid match currentPeer; then, while peers is non-empty, stanzas
     * from a jid in peers; anything else is logged as an unknown peer. The cast and the extension
     * lookup assume the filter lets through only messages that carry the mingle extension.
     */
    private val stanzaListener = StanzaListener { packet ->
        val message = packet as Message
        val extension = message.getExtension<MingleExtension>("mingle", "http://www.saltim.com/sm")

        extension.action?.let { Timber.d("%s received.", it.name) }

        // A missed call is only logged; no connection is created and nothing is sent.
        if (extension.action == MingleExtension.MingleAction.MISSED_CALL) {
            Timber.d("[CALL-LOG] Received a missed call signal - %s", extension.peerId)
            // Check if delayed extension present

            if (packet.hasExtension("delay", "urn:xmpp:delay")) {
                // A delayed stanza is logged only when a delay element's XML contains
                // mod_missed_call, and then with the delay stamp as callTime. Each matching
                // element adds one entry, and delayed stanzas without that marker are dropped.
                val extensions = packet.getExtensions("delay", "urn:xmpp:delay")

                for (e in extensions) {
                    val delayInformation = e as DelayInformation
                    val delayString = delayInformation.toXML().toString()

                    if (delayString.contains("mod_missed_call")) {
                        val delayStamp: Date = delayInformation.stamp
                        // An old missed call - record it with the time of the delayed extension
                        val peer = CallPeer(packet.from.toString(), null, false, extension.peerId)
                        peer.callTime = delayStamp.time
                        val handler = peerHandlerService
                        Timber.i("[CALL-LOG] receivedMissedCall()")
                        handler.addCallLog(peer, true, true)
                        handler.callLogUpdater.refresh()
                    }
                }
            } else {
                // A missed call with no delay element is logged with callTime left at its default
                // of 0.
                val handler = peerHandlerService
                val peer = CallPeer(packet.from.toString(), null, false, extension.peerId)
                Timber.i("[CALL-LOG] receivedMissedCall()")
                handler.addCallLog(peer, true, true)
                handler.callLogUpdater.refresh()
            }
        } else if (extension.action == MingleExtension.MingleAction.INITIATE) {
            Timber.i("[CALL-LOG] Someone is trying to initiate a call...should we accept?")

            isVideoCall(this, extension)
            // The sender's resource is stripped so the jid matches the bare jid that CallPeer
            // stores and that keys peers.
            val peerJid: String = JidUtils.stripResource(message.from.toString())
            // createPeer2 builds a full PeerConnection with the local audio track before it is
            // known whether the call can be taken.
            val peer = createPeer2(peerJid, extension.peerId, true)

            // Are we already in a call?
            if (peerHandlerService.isInCall(currentPeer)) {

                // Both sides called each other at once: the caller is our current peer and the
                // extension's simultaneous value is the string "true". Sort order settles which
                // call survives. For remote "b@x" and local "a@x", compareTo is positive, so the
                // incoming call replaces ours. With the jids swapped it is negative, and nothing
                // is done or sent.
                if (currentPeer != null && currentPeer!!.peerJid == peer.peerJid && extension.simultaneous == "true") {
                    Timber.i("[CALL-LOG] It looks like we have a simultaneous call happening")

                    // the remote jid sorts after the local jid,
                    // so this incoming call replaces our original call
                    if (peer.peerJid.compareTo(packet.to.toString()) > 0) {
                        // The incoming call replaces our own outgoing call as currentPeer and in peers.
                        currentPeer = peer
                        // The incoming peer replaces our outgoing peer under the same bare jid in
                        // peers.
                        peers[peer.peerJid] = peer

                        val handler = peerHandlerService
                        val acceptedPeer = currentPeer
                        Timber.i("[CALL-LOG] receivedInitiateAfter()")
                        val context = handler.context
                        if (acceptedPeer != null) {
                            CallWakeLock.acquire(context)
                            Timber.i("[CALL-LOG] receivedInitiateAfter() receiving call with id: " + acceptedPeer.callId)
                            CallEventsService.setIdle(false)
                        }
                        NotificationHelper.cancelIncomingP2PCallNotification(context)
                        handler.holdTonePlayer.soundPool?.stop(handler.holdTonePlayer.streamId)

                        // Sets userAnswered right away, so the ANSWER that comes back for our
                        // offer is applied at once instead of being buffered.
                        acceptCall()

                        currentPeer?.updateStatus(CallPeerState.RECEIVED_INITIATE)

                        // As on every incoming path, the called side acknowledges and then creates
                        // the OFFER; the caller replies with the ANSWER.
                        mingleMessageService.initiateAck(currentPeer!!.peerJid, currentPeer!!.callId)

                        // Audio is always requested. OfferToReceiveVideo follows the video
                        // setting, so an audio-only offer asks for no remote video.
                        val offerConstraints = MediaConstraints()
                        offerConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))

                        val keyValuePairVideo = MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (webRTCCallService.isVideoEnabled()) "true" else "false")
                        offerConstraints.mandatory.add(keyValuePairVideo)

                        // The observer is keyed by the sender's bare jid, so onCreateSuccess finds
                        // this peer in peers and sends the OFFER to it.
                        val observer = getSdpObserver(JidUtils.stripResource(message.from.toString()))

                        this.currentPeer!!.peerConnection!!.createOffer(observer, offerConstraints)
                    }
                } else {
                    sendBusy(this, peer, false)
                }
            } else {
                // A new call is taken only when there is no currentPeer and peers is empty.
                // Otherwise BUSY is sent, and the log line calls it a GSM call.
                if ((this.currentPeer == null) && (this.peers.isEmpty())) {
                    Timber.i("[CALL-LOG] Ask the user should we accept the call...")

                    // 60 seconds converts to 60000 ms. If neither acceptCall nor a terminate
                    // removes the task before then, ringTimeoutTask calls rejectCall.
                    ringTimeoutHandler.postDelayed(ringTimeoutTask, TimeUnit.SECONDS.toMillis(60L))

                    // The peer must be in peers before createOffer below, because CallSdpObserver
                    // and CallPeerObserver look it up by jid.
                    currentPeer = peer
                    peers[peerJid] = peer

                    val handler = peerHandlerService
                    val incomingPeer = currentPeer
                    val isVideoCall = isVideoCall(this, extension)
                    Timber.i("[CALL-LOG] receivedInitiate() isVideo? $isVideoCall")
                    if (incomingPeer != null) {
                        val context = handler.context
                        CallWakeLock.acquire(context)
                        Timber.i("[CALL-LOG] receivedInitiate() receiving a new call with id: " + incomingPeer.callId)
                        CallEventsService.setIdle(false)
                        // The incoming notification is shown only when notifications are enabled.
                        // The ring timeout, ack and offer go ahead either way.
                        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                            Timber.i("[NOT-MGR] notifyIncomingP2PCall")
                            Timber.i("[NOTIFICATIONS] Creating incoming call notification. Filter level: "
                                    + NotificationHelper.getInterruptionFilterDescription(context))
                            val contactName = incomingPeer.peerJid
                            Timber.i("[CALL-LOG] createIncomingCallIntent() with name: $contactName")
                            // Builds three actions. Tapping the notification opens CallActivity in
                            // incoming mode, the answer action opens it with
                            // EXTRA_ALREADY_ANSWERED set, and the reject action broadcasts a
                            // RejectCallEvent.
                            val incomingIntent = CallActivity.createStartIntent(context, contactName)
                            incomingIntent.putExtra("EXTRA_INCOMING_MODE", true)
                            incomingIntent.putExtra("IS_VIDEO_CALL", isVideoCall)
                            Timber.i("[CALL-LOG] createStartIncomingCallIntent() with jid: $contactName")
                            val answerIntent = CallActivity.createStartIntent(context, contactName)
                            answerIntent.putExtra("EXTRA_INCOMING_MODE", true)
                            answerIntent.putExtra("EXTRA_ALREADY_ANSWERED", true)
                            answerIntent.putExtra("IS_VIDEO_CALL", isVideoCall)
                            val rejectIntent = EventBusReceiver.createEventIntent(context, RejectCallEvent())
                            // A null or empty display name falls back to the generic incoming-call
                            // text.
                            val displayName = SaltIMApplication.getInstance().contactRepository.getDisplayName(contactName)
                            val notificationText = if (displayName == null || displayName.isEmpty())
                                SaltIMApplication.getInstance().applicationContext.getString(R.string.incoming_call)
                            else displayName
                            // Audio and video calls use the same notification id and icon; only
                            // the title string differs.
                            if (isVideoCall) {
                                NotificationHelper.showIncomingCallNotification(context, 6, incomingIntent, answerIntent,
                                        rejectIntent, context.getString(R.string.video_call_incoming), notificationText,
                                        R.drawable.ic_call_incoming)
                            } else {
                                NotificationHelper.showIncomingCallNotification(context, 6, incomingIntent, answerIntent,
                                        rejectIntent, context.getString(R.string.incoming_call), notificationText,
                                        R.drawable.ic_call_incoming)
                            }
                        }
                    }

                    // Sets up the camera and local video track before the offer, but only if video
                    // is enabled.
                    configureVideo2()

                    currentPeer!!.updateStatus(CallPeerState.RECEIVED_INITIATE)

                    // A failed ack is only logged; the offer below is still created and sent.
                    if (!mingleMessageService.initiateAck(currentPeer!!.peerJid, currentPeer!!.callId)) {
                        Timber.i("[CALL-LOG] OFFER_NO_ACK -> Failed to send init_ack but about to send offer")
                    }

                    val offerConstraints = MediaConstraints()
                    offerConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    val keyValuePairVideo = MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (webRTCCallService.isVideoEnabled()) "true" else "false")
                    offerConstraints.mandatory.add(keyValuePairVideo)

                    currentPeer!!.peerConnection!!.createOffer(getSdpObserver(JidUtils.stripResource(message.from.toString())), offerConstraints)
                } else {
                    Timber.i("[CALL-LOG] Looks like we're busy on another GSM Call")

                    sendBusy(this, peer, true)
                }
            }
        } else if ((currentPeer != null) && (currentPeer!!.callId == extension.peerId)
                && (currentPeer!!.peerJid == JidUtils.stripResource(message.from.toString()))) {
            // This branch runs only for stanzas carrying currentPeer's call id and coming from its
            // bare jid.
            if (extension.action == MingleExtension.MingleAction.INITIATE_ACK) {
                Timber.i("[CALL-LOG] We received an initiate ack...")

                peerHandlerService.receivedInitiateAck(currentPeer)
                currentPeer!!.updateStatus(CallPeerState.RECEIVED_INITIATE_ACK)
            } else if (extension.action == MingleExtension.MingleAction.OFFER) {
                Timber.i("[CALL-LOG] We received an offer: %s", extension.message)

                // Applying a remote OFFER leads to onSetSuccess, which creates and sends an ANSWER
                // because no local description exists yet.
                if (currentPeer!!.peerConnection != null) {
                    val peerJid = JidUtils.stripResource(message.from.toString())
                    currentPeer!!.peerConnection!!.setRemoteDescription(getSdpObserver(peerJid),
                            SessionDescription(SessionDescription.Type.OFFER, extension.message))
                }
            } else if (extension.action == MingleExtension.MingleAction.ANSWER) {
                Timber.i("[CALL-LOG] We received an answer...")

                // The answer is applied only after the user has accepted. Before that it waits in
                // answerMsg until acceptCall applies it.
                if (userAnswered) {
                    onUserAnswer2(extension.message)
                } else {
                    answerMsg = extension.message
                }
            } else if (extension.action == MingleExtension.MingleAction.TRANSPORT_INFO) {
                Timber.i("[CALL-LOG] We received a transport-info: %s", extension.message)

                try {
                    // The candidate JSON uses the keys mid, mline and sdp, the same shape
                    // CallPeerObserver.onIceCandidate sends.
                    val iceCandidateJSON = JSONObject(extension.message)
                    val iceCandidate = IceCandidate(iceCandidateJSON.getString("mid"),
                            iceCandidateJSON.getInt("mline"),
                            iceCandidateJSON.getString("sdp"))

                    // The lock orders this with acceptCall. While an answer is buffered,
                    // candidates are queued so they are added after the remote description.
                    // Otherwise they go straight to the connection, but only while its native
                    // handle is non-zero.
                    synchronized(pendingIceCandidates) {
                        if (answerMsg != null) {
                            Timber.i("[CALL-LOG] We received a transport-info: answerMsg != null so adding to ICE candidates")
                            pendingIceCandidates.add(iceCandidate)
                        } else {
                            Timber.i("[CALL-LOG] We received a transport-info: answerMsg = null so adding to currentPeer peerConnection")
                            if (currentPeer!!.peerConnection != null && currentPeer!!.peerConnection!!.nativePeerConnection != 0L) {
                                currentPeer!!.peerConnection!!.addIceCandidate(iceCandidate)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed candidate is logged and dropped; the call goes on.
                    Timber.e("[CALL-LOG] Problem parsing incoming ice candidate: $e")
                }
            } else if (extension.action == MingleExtension.MingleAction.TERMINATE) {
                // removeCallbacksAndMessages(null) clears every pending run on callTimeoutHandler,
                // including cancelCallTask.
                Timber.d("[CALL-LOG] We received a terminate from: %s", packet.from)
                // Cancel the answer timeout check if needed
                callTimeoutHandler.removeCallbacksAndMessages(null)

                // The message text, compared ignoring case, picks how the terminate is reported.
                // The three TERMINATED variants also clear callActive, which closeCall checks
                // before writing a call log entry. Unknown texts are logged and still clean up.
                if ("BUSY".equals(extension.message, ignoreCase = true)) {
                    peerHandlerService.receivedBusy(currentPeer)
                    currentPeer!!.updateStatus(CallPeerState.RECEIVED_BUSY)
                } else if ("REJECTED".equals(extension.message, ignoreCase = true)) {
                    peerHandlerService.receivedReject(currentPeer)
                    currentPeer!!.updateStatus(CallPeerState.RECEIVED_REJECT)
                } else if ("TERMINATED".equals(extension.message, ignoreCase = true)) {
                    peerHandlerService.receivedTerminate(currentPeer)

                    currentPeer!!.updateStatus(CallPeerState.RECEIVED_TERMINATE)

                    callActive = false
                } else if ("TERMINATED_REJECTED".equals(extension.message, ignoreCase = true)) {
                    peerHandlerService.receivedTerminateRejected(currentPeer)

                    currentPeer!!.updateStatus(CallPeerState.RECEIVED_TERMINATE)

                    callActive = false
                } else if ("TERMINATED_ACCEPTED".equals(extension.message, ignoreCase = true)) {
                    peerHandlerService.receivedTerminateAccepted(currentPeer)

                    currentPeer!!.updateStatus(CallPeerState.RECEIVED_TERMINATE)

                    callActive = false
                } else {
                    Timber.i("[CALL-LOG] Unknown termination := %s", extension.message)
                }

                // Whatever the reason, the ring timeout is stopped, connections are released and
                // the incoming-call notification is removed.
                ringTimeoutHandler.removeCallbacks(ringTimeoutTask)

                cleanupCall()

                NotificationHelper.cancelIncomingP2PCallNotification(SaltIMApplication.getInstance().applicationContext)
            } else if (extension.action == MingleExtension.MingleAction.HOLD) {

                // When we are on hold and an ON arrives, jid order picks which side handles it;
                // otherwise the hold message is applied directly. Locking the peer lets only one
                // thread handle a hold for it at a time.
                if (currentPeer!!.onHold && extension.message == "ON") {
                    synchronized(currentPeer!!) {
                        Timber.v("[CALL-LOG] Received hold message from: %s", currentPeer!!.peerJid)

                        // compareTo(...) < 1 means the remote jid sorts before or equal to our to
                        // address. For "a@x" against "b@x" the result is negative, so the hold is
                        // handled.
                        if (currentPeer!!.peerJid.compareTo(packet.to.toString()) < 1) {
                            Timber.i("[CALL-LOG] HOLD: Their jid comes first. Handling hold message while im on hold")
                            handleHold(extension)
                        } else {
                            Timber.i("[CALL-LOG] HOLD: My jid comes first. Ignoring their hold message while im on hold")
                        }
                    }
                } else {
                    synchronized(currentPeer!!) {
                        Timber.i("[CALL-LOG] HOLD: Im not on hold. Handling hold message as normal")
                        handleHold(extension)
                    }
                }
            } else if (extension.action == MingleExtension.MingleAction.ANSWER_ACK) {
                // ANSWER_ACK ends the caller's 60 second unanswered timeout, tells the UI the call
                // was answered, and terminates the other devices.
                Timber.i("[CALL-LOG] Received an answer ack")

                // Cancel the answer timeout check
                callTimeoutHandler.removeCallbacks(cancelCallTask)

                // Notify the user that the call has been answered
                EventDispatcher.getDefault().post(UserAnsweredCallEvent())

                sendTerminateAccepted(this, JidUtils.stripResource(message.from.toString()))
            } else if (extension.action == MingleExtension.MingleAction.MUTED) {
                Timber.i("[CALL-LOG] Received a mute message")

                // Calls updateMute(true) on currentPeer, which turns off the local audio track
                // unless on hold and refreshes the ongoing call notification.
                currentPeer!!.updateMute(true)
            } else if (extension.action == MingleExtension.MingleAction.CAMERA) {
                // Only "ON" counts as enabled; any other message reports the remote camera as off.
                Timber.i("[VIDEO-CALL] Received mingle action CAMERA. Enabled? = %s", extension.message == "ON")

                // Show user that the remote has turned camera on/off
                EventDispatcher.getDefault().post(RemoteVideoEnabledEvent(extension.message == "ON"))
            } else {
                Timber.i("[CALL-LOG] Unknown action := %s", extension.action)
            }
        } else if (peers.isNotEmpty()) {
            // Multi-device branch, used before one device has taken the call. The peer is looked
            // up by the sender's bare jid, and senders not in peers are ignored.
            val jid = JidUtils.stripResource(message.from.toString())
            val peer = peers[jid]

            if (peer != null) {
                if (extension.action == MingleExtension.MingleAction.INITIATE_ACK) {
                    Timber.i("[CALL-LOG] We received an initiate ack...")

                    // The ack counts only while the peer is still SENT_INITIATE, so a repeated ack
                    // does not change its state again.
                    if (peer.status == CallPeerState.SENT_INITIATE) {
                        peerHandlerService.receivedInitiateAck(peer)
                        peer.updateStatus(CallPeerState.RECEIVED_INITIATE_ACK)
                    }
                } else if (extension.action == MingleExtension.MingleAction.OFFER) {
                    Timber.i("[CALL-LOG] We received an offer: %s", extension.message)

                    if (peer.peerConnection != null) {
                        val peerJid = JidUtils.stripResource(message.from.toString())
                        peer.peerConnection.setRemoteDescription(getSdpObserver(peerJid),
                                SessionDescription(SessionDescription.Type.OFFER, extension.message))
                    }
                } else if (extension.action == MingleExtension.MingleAction.ANSWER) {
                    Timber.i("[CALL-LOG] We received an answer...")

                    // The answering device becomes currentPeer, so onUserAnswer2 uses its
                    // connection and its later stanzas take the current-call branch.
                    currentPeer = peer

                    if (userAnswered) {
                        onUserAnswer2(extension.message)
                    } else {
                        answerMsg = extension.message
                    }
                } else if (extension.action == MingleExtension.MingleAction.TRANSPORT_INFO) {
                    Timber.i("[CALL-LOG] We received a transport-info: %s", extension.message)

                    try {
                        val iceCandidateJSON = JSONObject(extension.message)
                        val iceCandidate = IceCandidate(iceCandidateJSON.getString("mid"),
                                iceCandidateJSON.getInt("mline"),
                                iceCandidateJSON.getString("sdp"))

                        // Same queue-or-apply rule as the current-call branch, but for the
                        // looked-up peer's connection.
                        synchronized(pendingIceCandidates) {
                            if (answerMsg != null) {
                                Timber.i("[CALL-LOG] We received a transport-info: answerMsg != null so adding to ICE candidates")
                                pendingIceCandidates.add(iceCandidate)
                            } else {
                                Timber.i("[CALL-LOG] We received a transport-info: answerMsg = null so adding to currentPeer peerConnection")
                                if (peer.peerConnection != null && peer.peerConnection.nativePeerConnection != 0L) {
                                    peer.peerConnection.addIceCandidate(iceCandidate)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        Timber.e("[CALL-LOG] Problem parsing incoming ice candidate: $e")
                    }
                } else if (extension.action == MingleExtension.MingleAction.TERMINATE) {
                    Timber.d("[CALL-LOG] We received a terminate from: %s", packet.from)
                    // Cancel the answer timeout check if needed
                    callTimeoutHandler.removeCallbacksAndMessages(null)

                    // BUSY or TERMINATED from one device stops the other devices through
                    // sendTerminateRejected. REJECTED sends TERMINATED_REJECTED to each other peer
                    // instead, and TERMINATED_REJECTED is only reported.
                    if ("BUSY".equals(extension.message, ignoreCase = true)) {
                        peerHandlerService.receivedBusy(peer)
                        peer.updateStatus(CallPeerState.RECEIVED_BUSY)

                        // We need to send terminates to our other devices
                        sendTerminateRejected(this, peer.peerJid)
                    } else if ("REJECTED".equals(extension.message, ignoreCase = true)) {
                        peerHandlerService.receivedReject(peer)
                        peer.updateStatus(CallPeerState.RECEIVED_REJECT)

                        // We now need to send a TERMINATED_REJECTED to all OTHER jids
                        val jid2 = JidUtils.stripResource(message.from.toString())

                        Timber.i("[CALL-LOG] -> sending TERMINATE-REJECTED")

                        for (entry: CallPeer in peers.values) {
                            if (entry.peerJid != jid2) {
                                sendMingleMessage(entry.peerJid, entry.callId, MingleExtension.MingleAction.TERMINATE,
                                        "TERMINATED_REJECTED", HashMap())
                            }
                        }

                    } else if ("TERMINATED".equals(extension.message, ignoreCase = true)) {
                        peerHandlerService.receivedTerminate(peer)

                        peer.updateStatus(CallPeerState.RECEIVED_TERMINATE)

                        // We now need to send terminates to all OTHER jids
                        sendTerminateRejected(this, peer.peerJid)
                    } else if ("TERMINATED_REJECTED".equals(extension.message, ignoreCase = true)) {
                        peerHandlerService.receivedTerminateRejected(peer)
                    } else {
                        Timber.i("[CALL-LOG] Unknown termination := %s", extension.message)
                    }

                    ringTimeoutHandler.removeCallbacks(ringTimeoutTask)

                    // cleanupCall releases every peer connection, so one device's terminate ends
                    // the whole attempt.
                    cleanupCall()
                } else if (extension.action == MingleExtension.MingleAction.ANSWER_ACK) {
                    Timber.i("[CALL-LOG] Received an answer ack")

                    // Cancel the answer timeout check
                    callTimeoutHandler.removeCallbacks(cancelCallTask)

                    // The acking device becomes currentPeer before the others are told.
                    currentPeer = peer

                    // Notify the user that the call has been answered
                    EventDispatcher.getDefault().post(UserAnsweredCallEvent())

                    sendTerminateAccepted(this, JidUtils.stripResource(message.from.toString()))

                    // After the other devices are sent TERMINATED_ACCEPTED, peers is narrowed to
                    // the answering device alone.
                    peers.clear()
                    peers[peer.peerJid] = peer
                } else {
                    Timber.i("[CALL-LOG] Unknown action := %s", extension.action)
                }
            }
        } else {
            Timber.i("[CALL-LOG] Unknown peer := %s", extension.peerId)
        }
    }

    /**
     * Returns true only once the stanza has been handed to the connection. A null connection or
     * NotConnectedException returns false, which CallInitiateTask treats as a failed call. The
     * connection is read twice, so if it becomes null between the reads the result is also false.
     */
    private fun sendMingleMessage(peerJid: String, callId: String, action: MingleExtension.MingleAction,
            message: String, attributes: HashMap<String, String>): Boolean {
        val connectionService = mingleMessageService.xmppConnectionService
        var sent = false

        if (connectionService.connection != null) {
            try {
                val stanza = MingleExtension.create(peerJid, callId, null, action, message, attributes)
                val connection = connectionService.connection
                if (connection != null) {
                    connection.sendStanza(stanza)
                    sent = true
                }
            } catch (e: SmackException.NotConnectedException) {
                Timber.e("Error sending a message: $e")
            }
        }

        return sent
    }

    /**
     * Only the exact strings "ON" and "OFF" change anything. ON marks the peer held and
     * RECEIVED_HOLD; OFF releases the hold and returns the peer to IN_PROGRESS; any other text is
     * ignored.
     */
    private fun handleHold(extension: MingleExtension) {
        val holdMsg = extension.message
        val currentHoldState = holdMsg == "ON"

        if (currentHoldState) {
            Timber.i("[CALL-LOG] The hold command is ON...")

            currentPeer!!.updateHold(true, true)

            currentPeer!!.updateStatus(CallPeerState.RECEIVED_HOLD)
        } else if (holdMsg == "OFF") {
            Timber.i("[CALL-LOG] The hold command is OFF...")

            currentPeer!!.updateHold(false, true)

            currentPeer!!.updateStatus(CallPeerState.IN_PROGRESS)
        }
    }

    /**
     * Marks the user as answered and stops the ring timeout. If the remote ANSWER already arrived,
     * it is applied under the candidate lock, so no candidate can be queued between applying it
     * and clearing answerMsg. Otherwise the answer is applied when it arrives.
     */
    fun acceptCall() {
        Timber.i("[CALL-LOG] -> accepting call")

        userAnswered = true
        ringTimeoutHandler.removeCallbacks(ringTimeoutTask)

        if (answerMsg != null) {
            Timber.i("[CALL-LOG] -> answerMsg not null. Calling onUserAnswer()")
            synchronized(pendingIceCandidates) {
                onUserAnswer2(answerMsg!!)
                answerMsg = null
            }
        } else {
            Timber.i("[CALL-LOG] -> answerMsg is null. Cannot continue.")
        }
    }

    /**
     * Adds a server with no credentials to the list createPeer2 builds.
     */
    fun addIceServer(serverToAdd: String) {
        Timber.v("[CALL-LOG] -> adding ICE server: $serverToAdd")

        iceServers.add(PeerConnection.IceServer(serverToAdd))
    }

    /**
     * Rebuilt by each createPeer2 and overrideTurnServer call and passed to the peer connection
     * configuration.
     */
    private val iceServers: MutableList<PeerConnection.IceServer> = LinkedList<PeerConnection.IceServer>()
    /**
     * Once overrideTurnServer sets it, it stays set for this manager, and each later createPeer2
     * swaps its TURN entries for this server.
     */
    private var turnServerOverride: String? = null

    // Outgoing call to another person or device
    fun startOutgoingCall2(remoteJid: String, isVideoCall: Boolean) {
        // Every device of one attempt shares a call id. If peers has an entry, such as a device
        // already being rung, its call id is reused; otherwise a random UUID is used.
        var id: String = UUID.randomUUID().toString()

        // Reuse the call ID of an existing session
        if (peers.isNotEmpty()) {
            for (key in peers.entries) {
                id = key.value.callId
                break
            }
        }

        // true here makes the peer below be created with isIncoming false.
        val startIncomingCall2 = true

        Timber.i("[CALL-LOG] -> creating call with ID: $id")

        val peer = createPeer2(remoteJid, id, !startIncomingCall2)

        // The INITIATE is not sent now. The task runs 1.5 seconds later on initiateHandler, and
        // endCall before then removes it.
        val task = CallInitiateTask(peer)
        task.video = isVideoCall

        pendingInitiates.add(task)

        // Sets up the camera and local video track while the INITIATE waits, if video is enabled.
        configureVideo2()

        initiateHandler.postDelayed(task, 1500)

        val handler = peerHandlerService
        Timber.i("[CALL-LOG] sentInitiate()")
        val context = handler.context
        // Takes the call wake lock; closeCall releases it when a currentPeer exists.
        CallWakeLock.acquire(context)
        Timber.i("[CALL-LOG] sentInitiate() Making new call with ID: " + peer.callId)
        Timber.i("[NOT-MGR] createOutgoingCallNotification")
        Timber.i("[NOTIFICATIONS] Creating outgoing call notification. Filter level: "
                + NotificationHelper.getInterruptionFilterDescription(context))
        val contactJid = peer.peerJid
        val contentIntent = Intent(context, CallActivity::class.java).putExtra("EXTRA_CONTACT_JID", contactJid)
                .putExtra("EXTRA_OUTGOING_MODE", true)
        val flags = NotificationHelper.PENDING_INTENT_FLAGS
        val activity = PendingIntent.getActivity(context, 0, contentIntent, flags)
        val endCallIntent = EventBusReceiver.createEventIntent(context, EndCallEvent())
        // The request code is the intent's hashCode rather than 0, so this broadcast PendingIntent
        // gets its own request code.
        val broadcast = PendingIntent.getBroadcast(context, endCallIntent.hashCode(), endCallIntent, flags)
        // Shows the outgoing "contacting" notification on the ongoing-call channel with an
        // end-call action. It uses id 5, which updateMute later cancels.
        val builder = NotificationCompat.Builder(context, "call_ongoing_notifications")
                .setContentTitle(context.getString(R.string.call_status_contacting))
                .setContentText(SaltIMApplication.getInstance().contactRepository.getDisplayName(contactJid))
                .setSmallIcon(R.drawable.ic_call_outgoing_notification)
                .setColor(ContextCompat.getColor(context, R.color.positive))
                .setOngoing(false)
                .setPriority(2)
                .addAction(2131231122, context.getString(R.string.call_end), broadcast)
        builder.setContentIntent(activity)
        NotificationHelper.showNotification(context, 5, builder.build())
        Timber.i("[CALL-LOG] startOutgoingCall()")
        // Opens CallActivity in outgoing mode, passing whether this is a video call.
        val callIntent = CallActivity.createStartIntent(context, contactJid)
        callIntent.putExtra("EXTRA_OUTGOING_MODE", true)
        callIntent.putExtra("IS_VIDEO_CALL", isVideoCall)
        Timber.d("CallActivity [OUTGOING VIDEO] $isVideoCall")
        context.startActivity(callIntent)

        // The peer goes into peers here, before the delayed INITIATE runs, so SDP and ICE
        // callbacks can find it by jid.
        peer.updateStatus(CallPeerState.SENT_INITIATE)

        peers[contactJid] = peer
    }

    /**
     * Runs on initiateHandler's looper. A video call adds the attribute video=1. If sending fails,
     * it posts CallCancelledEvent and ends the call. If sending works, it starts the 60 second
     * unanswered timeout, which ANSWER_ACK, a terminate, onUserAnswer2 or endCall clear.
     */
    inner class CallInitiateTask(private val peer: CallPeer) : Runnable {
        var video = false

        override fun run() {
            Timber.i("[CALL-LOG] -> sending INITIATE")

            val attributes = HashMap<String, String>()
            if (video) {
                attributes["video"] = "1"
            }

            val isInitiateSent = sendMingleMessage(peer.peerJid, peer.callId, MingleExtension.MingleAction.INITIATE, "", attributes)

            // We've triggered the call, if we have a failure to send we must cancel the call
            if (!isInitiateSent) {
                EventDispatcher.getDefault().post(CallCancelledEvent())

                endCall()
            } else {
                // Time the call out if it is not answered within 60 seconds
                callTimeoutHandler.postDelayed(cancelCallTask, TimeUnit.SECONDS.toMillis(60L))
            }
        }
    }

    // Timer which cancels the call if the answer does not return in time
    private var callTimeoutHandler = Handler()
    /**
     * Runs when no answer ack arrived within the timeout, ending the call with terminates to every
     * peer.
     */
    private var cancelCallTask: Runnable = object : Runnable {
        override fun run() {
            Timber.i("[CALL-LOG] -> cancelling call")

            // endCall() will perform a check to see if the thread that is called is on the app's main thread - if not
            // then it will kick the work on to the main thread
            endCall()

            initiateHandler.removeCallbacks(this)
        }
    }

    /**
     * Stops stats polling and camera capture, then releases peer connections on the main thread.
     * If called from another thread, the release is posted to the main looper and so runs after
     * this method returns.
     */
    fun cleanupCall() {
        Timber.i("[CALL-LOG] Thread-> %s", Thread.currentThread())

        stopCallStats()
        videoCaptureService.videoCapturer?.stopCapture()

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Timber.i("[CALL-LOG] We're on the main thread. Cleanup peer connection")
            releasePeerConnections()
        } else {
            Timber.i("[CALL-LOG] We're not on the main thread. Kick off a handler to cleanup peer connection on main thread. Cleanup on signalling thread will cause a native crash")
            // Run the cleanup on the main app thread to ensure no native crash on PeerConnection cleanup()
            Handler(Looper.getMainLooper()).post { releasePeerConnections() }
        }
    }

    /**
     * Disposes currentPeer's connection and the local audio track only while the native handle is
     * non-zero; the null track makes the next createPeer2 build a new one. Then it disposes the
     * other peers' connections, ignoring any exception so one failed dispose does not stop the
     * loop. It ends by resetting every per-call field.
     */
    fun releasePeerConnections() {
        if (currentPeer?.peerConnection != null && currentPeer!!.peerConnection!!.nativePeerConnection != 0L) {
            Timber.i("[CALL-LOG] get native peer connection] = %s", currentPeer?.peerConnection?.nativePeerConnection)
            webRTCCallService.localAudioTrack?.dispose()
            webRTCCallService.localAudioTrack = null

            if (currentPeer != null) {
                currentPeer?.peerConnection?.dispose()
            }

            peers.remove(currentPeer?.peerJid)
            currentPeer = null
        }

        // Cleanup peerconnections for peers
        val iterator = peers.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()

            if (entry.value.peerConnection != null && entry.value.peerConnection?.nativePeerConnection != 0L) {
                Timber.i("[CALL-LOG] get native peer connection] = %s", entry.value.peerConnection?.nativePeerConnection)
                try {
                    entry.value.peerConnection?.dispose()
                } catch (e: Exception) {
                }
            }
        }

        // Clearing these lets the next call start with empty maps, no buffered answer,
        // userAnswered false and no queued candidates.
        sdpObservers.clear()
        peers.clear()
        answerMsg = null
        userAnswered = false
        pendingIceCandidates.clear()
    }

    /**
     * Undoes what ICE CONNECTED set up. It stops the poller's handler and thread and clears
     * collected reports, then the logger's handler and thread. With no stats thread, it only sets
     * statsThread to null.
     */
    fun stopCallStats() {
        callStatsLoggerService.let { it ->
            it.statsThread?.let { thread ->
                it.statsPoller?.let { poller ->
                    poller.statsHandler.removeCallbacksAndMessages(null)
                    poller.statsThread.quit()
                    poller.statsObserver.reports.clear()
                }

                it.statsHandler?.removeCallbacksAndMessages(null)
                thread.quit()

                it.statsHandler = null
                it.statsPoller = null
            }
        }

        callStatsLoggerService.statsThread = null
    }

    /**
     * Ends the call locally without sending any signal. It marks the peer DISCONNECTED, releases
     * the wake lock, writes a call log entry only if callActive is still true, and resets audio
     * routing and focus. It then sets callActive back for the next call and cleans up. Called on
     * connection loss, on ICE CLOSED and 30 seconds after ICE FAILED.
     */
    fun closeCall() {
        Timber.i("[CALL-LOG] -> closed")

        ringTimeoutHandler.removeCallbacks(ringTimeoutTask)

        currentPeer?.updateStatus(CallPeerState.DISCONNECTED)

        val handler = peerHandlerService
        val peer = currentPeer
        // callActive is read before it is reset to true below.
        val wasCallActive = callActive
        Timber.i("[CALL-LOG] disconnected()")
        if (peer != null) {
            CallWakeLock.release(handler.context)
            Timber.i("[CALL-LOG] disconnected() id: " + peer.callId)
            if (wasCallActive) {
                handler.addCallLog(peer, false, true)
            }
            handler.onCallEnded()
        }
        handler.callAudioManagerService.reset()
        handler.audioFocusManagerService.endCall()

        callActive = true

        cleanupCall()
    }

    /**
     * Creates a peer connection with the given jid. The observer receives the streams
     * and ICE candidates of the connection.
     */
    fun createPeer2(peerJid: String, remoteId: String, isIncoming: Boolean): CallPeer {
        Timber.i("[CALL-LOG] createPeer()")

        // Clear ice servers first so we don't have more than one of each pass through here
        iceServers.clear()

        // STUN is on the XMPP host at port 3478, so host h gives stun:h:3478.
        if (preferenceService.isStunEnabled()) {
            Timber.i("[CALL-LOG] createPeer() -> STUN enabled. Adding STUN server")

            addIceServer("stun:" + AppConfig.getXmppHost() + ":3478")
        } else {
            Timber.i("[CALL-LOG] createPeer() -> STUN disabled")
            Timber.w("STUN disabled")
        }

        // turn_enabled defaults to true. A dev_turn_server value is used as given after turn:,
        // with no port added, while the configured server gets :3478.
        if (preferenceService.getBoolean("turn_enabled", true)) {
            Timber.i("[CALL-LOG] createPeer() -> TURN enabled. Adding TURN server")

            // Development TURN server override
            val devTurnServer = preferenceService.getString("dev_turn_server", null)
            if (devTurnServer != null) {
                Timber.i("[CALL-LOG] createPeer() -> Dev TURN set. Adding: %s", devTurnServer)
                iceServers.add(PeerConnection.IceServer("turn:$devTurnServer", "turn", "<turn-password>"))
            } else {
                Timber.i("[CALL-LOG] createPeer() -> Dev TURN not set. Adding: %s", AppConfig.getTurnServer())

                val turnServer = "turn:" + AppConfig.getTurnServer() + ":3478"
                Timber.v("[CALL-LOG] -> adding ICE server: $turnServer")
                iceServers.add(PeerConnection.IceServer(turnServer, "turn", "<turn-password>"))
            }
        } else {
            Timber.i("[CALL-LOG] createPeer() -> TURN disabled")
            Timber.w("TURN disabled")
        }

        // A TURN server given to overrideTurnServer replaces the list built above.
        turnServerOverride?.let { overrideTurnServer(it) }

        // Logs the final server list, including any override.
        val stringBuilder = StringBuilder("Creating peer connection with: \n")

        for (i in iceServers.indices) {
            stringBuilder.append(iceServers[i].toString())
        }

        Timber.v(stringBuilder.toString())

        // Observer of the new peer connection
        val observer = CallPeerObserver(peerJid)

        // With TURN enabled, an explicit RTCConfiguration is built, relay-only when
        // force_turn_enabled is set. With TURN disabled, the factory's list-only overload is used.
        val peerConnection: PeerConnection?

        if (preferenceService.getBoolean("turn_enabled", true)) {
            Timber.i("[CALL-LOG] createPeer() -> TURN enabled")

            val rtcConfig = PeerConnection.RTCConfiguration(iceServers)

            if (preferenceService.getBoolean("force_turn_enabled", false)) {
                Timber.i("[CALL-LOG] FORCE TURN enabled. Ice Transport Type RELAY only")
                rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            }

            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            rtcConfig.iceServers = iceServers
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE
            // Continual gathering keeps producing candidates after the first set, so
            // onIceCandidate keeps sending TRANSPORT_INFO during the call.
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY

            peerConnection = webRTCCallService.factory.createPeerConnection(rtcConfig, observer)
        } else {
            Timber.i("[CALL-LOG] createPeer() -> TURN disabled")
            peerConnection = webRTCCallService.factory.createPeerConnection(iceServers, observer)
        }

        val mediaStreamLabels = listOf("ARDAMS")
        // A null result from the factory throws here.
        val connection = peerConnection!!

        // Create the local audio track only once
        if (webRTCCallService.localAudioTrack == null) {
            // The local audio track lives on webRTCCallService and is added to every connection
            // made until releasePeerConnections disposes it.
            val audioTrack = webRTCCallService.factory.createAudioTrack("Audio1a0", webRTCCallService.audioSource)
            webRTCCallService.localAudioTrack = audioTrack
            audioTrack?.setEnabled(true)
        }

        connection.addTrack(webRTCCallService.localAudioTrack, mediaStreamLabels)

        // The returned peer is not stored in peers; each caller decides whether to store it.
        return CallPeer(peerJid, connection, isIncoming, remoteId)
    }

    /**
     * The local side hangs up. This cancels the unanswered timeout and any waiting INITIATE, then
     * terminates currentPeer and every remaining peer. currentPeer is removed first so it is not
     * sent a second terminate. Finally callActive is cleared and the call cleaned up.
     */
    fun endCall() {
        Timber.i("[CALL-LOG] -> ending call")

        callTimeoutHandler.removeCallbacks(cancelCallTask)

        // Remove outgoing requests in case we send terminate
        for (task in pendingInitiates) {
            initiateHandler.removeCallbacks(task)
        }

        Timber.i("[CALL-LOG] -> sending TERMINATE-TERMINATED on end call")

        if (currentPeer != null) {
            mingleMessageService.terminate(currentPeer!!.peerJid, currentPeer!!.callId)
            peerHandlerService.sentTerminate(currentPeer, true)

            currentPeer!!.updateStatus(CallPeerState.SENT_TERMINATE)

            peers.remove(currentPeer?.peerJid)
        }

        for (entry in peers.entries) {
            mingleMessageService.terminate(entry.value.peerJid, entry.value.callId)
            peerHandlerService.sentTerminate(entry.value, true)
            entry.value.updateStatus(CallPeerState.SENT_TERMINATE)
        }

        // The call has ended here, so closeCall() does not log it again
        callActive = false

        cleanupCall()
    }

    /**
     * Needs currentPeer to be set. It sends ANSWER_ACK, applies the remote ANSWER, then adds the
     * queued candidates. From acceptCall the candidate lock is already held; from stanzaListener
     * it runs without it.
     */
    fun onUserAnswer2(answer: String) {
        Timber.i("[CALL-LOG] -> onUserAnswer")

        // Cancel the answer timeout check
        callTimeoutHandler.removeCallbacks(cancelCallTask)

        Timber.i("[CALL-LOG] -> sending ANSWER_ACK on user answer")

        sendMingleMessage(currentPeer!!.peerJid, currentPeer!!.callId, MingleExtension.MingleAction.ANSWER_ACK, "", HashMap())

        val peer = currentPeer

        if (peer?.peerConnection != null) {
            peer.peerConnection.setRemoteDescription(getSdpObserver(peer.peerJid),
                    SessionDescription(SessionDescription.Type.ANSWER, answer))
        }

        // Apply the queued ICE candidates
        while (pendingIceCandidates.isNotEmpty()) {
            // removeAt(0) takes from the head, so candidates c1, c2, c3 are added in that order
            // and the queue ends empty.
            currentPeer?.peerConnection?.addIceCandidate(pendingIceCandidates.removeAt(0))
        }
    }

    /**
     * The argument is host and port; for "relay.example:3478" the entry is
     * "turn:relay.example:3478". createPeer2 applies it again each time it rebuilds iceServers.
     */
    fun overrideTurnServer(turnServerAndPort: String) {
        Timber.v("[CALL-LOG] -> Overriding turn server with {$turnServerAndPort}")
        turnServerOverride = turnServerAndPort

        // Replaces the whole list: STUN again if it is enabled, then only the given TURN server,
        // dropping any TURN entry createPeer2 added.
        iceServers.clear()

        if (preferenceService.isStunEnabled()) {
            Timber.i("STUN enabled")

            addIceServer("stun:" + AppConfig.getXmppHost() + ":3478")
        } else {
            Timber.i("STUN disabled")
        }

        iceServers.add(PeerConnection.IceServer("turn:$turnServerAndPort", "turn", "<turn-password>"))
    }

    /**
     * Turns down an incoming call, from the reject action or the 60 second ring timeout. It sends
     * reject to currentPeer and removes it, rejects any remaining peers, clears callActive and
     * cleans up.
     */
    fun rejectCall() {
        Timber.i("[CALL-LOG] -> sending TERMINATE-REJECTED")

        ringTimeoutHandler.removeCallbacks(ringTimeoutTask)

        if (currentPeer != null) {
            mingleMessageService.reject(currentPeer!!.peerJid, currentPeer!!.callId)
            peerHandlerService.sentReject(currentPeer)
            currentPeer!!.updateStatus(CallPeerState.SENT_REJECT)
            peers.remove(currentPeer?.peerJid)
        }

        val iterator = peers.values.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            mingleMessageService.reject(entry.peerJid, entry.callId)
            peerHandlerService.sentReject(entry)
            entry.updateStatus(CallPeerState.SENT_REJECT)
        }

        // The call has ended here, so closeCall() does not log it again
        callActive = false
        cleanupCall()
    }

    /**
     * One observer per bare jid, shared by the offer and answer steps. Each callback looks up the
     * peer in peers by jid, and onCreateSuccess needs that peer to still be there.
     */
    inner class CallSdpObserver(private val jid: String) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            Timber.i("[CALL-LOG] onCreateSuccess")

            val peer = peers[jid]
            val connection = peer?.peerConnection
            // Sets our local description from the created SDP, then sends the same SDP to the peer
            // as OFFER or ANSWER according to its type.
            connection!!.setLocalDescription(this, SessionDescription(sdp.type, sdp.description))

            val type = sdp.type

            val action = if (type == SessionDescription.Type.OFFER) MingleExtension.MingleAction.OFFER
            else MingleExtension.MingleAction.ANSWER
            sendMingleMessage(peer!!.peerJid, peer.callId, action, sdp.description, HashMap())
        }

        /**
         * Fires after each local or remote description is set. An answer is created only if no
         * local description exists, which is true once the caller has applied a remote OFFER.
         * After our own offer or the remote answer, the local description is set and nothing
         * happens.
         */
        override fun onSetSuccess() {
            Timber.i("[CALL-LOG] onSetSuccess")

            val peer = peers[jid]

            if (peer?.peerConnection != null) {
                Timber.i("[CALL-LOG] onSetSuccess - currentPeer and their peerConnection != null")

                // create answer
                if (peer.peerConnection.localDescription == null) {
                    Timber.i("[CALL-LOG] onSetSuccess - current peer peerConnection has no local description so creating answer")

                    peer.peerConnection.createAnswer(this, MediaConstraints())
                } else {
                    Timber.v("[CALL-LOG] onSetSuccess - current peer peerConnection has local description so not creating another answer")
                }
            }
        }

        /**
         * Failures are only logged; no call state changes and nothing is sent.
         */
        override fun onCreateFailure(error: String) {
            Timber.e("[CALL-LOG] onCreateFailure")
        }

        override fun onSetFailure(error: String) {
            Timber.e("[CALL-LOG] onSetFailure: $error")
        }
    }

    /**
     * Creates and caches the observer for a jid, so repeated calls return the same instance until
     * releasePeerConnections clears the cache.
     */
    fun getSdpObserver(jid: String): CallSdpObserver {
        var observer: CallSdpObserver? = sdpObservers[jid]

        if (observer == null) {
            observer = CallSdpObserver(jid)

            sdpObservers[jid] = observer
        }

        return observer
    }

    /**
     * Made per peer in createPeer2 and bound to its bare jid. It looks the peer up in peers at
     * each event, so events after the peer is removed find nothing.
     */
    inner class CallPeerObserver(private val jid: String) : PeerConnectionObserverBase() {
        /**
         * Used only for video. It stores the first remote video track and posts it as a sticky
         * event, so a UI that subscribes later still gets it.
         */
        override fun onAddStream(stream: MediaStream) {
            Timber.i("[VIDEO-CALL] onAddStream() storing remote media stream")

            if (webRTCCallService.isVideoEnabled()) {
                if (stream.videoTracks.isNotEmpty()) {
                    webRTCCallService.remoteVideoTrack = stream.videoTracks[0]
                    EventDispatcher.getDefault().postSticky(RemoteMediaStreamEvent(webRTCCallService.remoteVideoTrack!!))
                } else {
                    Timber.e("[VIDEO-CALL] remote media stream video tracks is empty")
                }
            }
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
        }

        /**
         * Turns the candidate into JSON with mid, sdp and mline, the shape TRANSPORT_INFO parsing
         * reads, and sends it only while the peer is still in peers.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            try {
                val iceObject = JSONObject().put("mid", candidate.sdpMid).put("sdp", candidate.sdp).put("mline", candidate.sdpMLineIndex)
                val iceCandidateJsonString = iceObject.toString()
                Timber.i("[CALL-LOG] onIceCandiate. Sending: $iceCandidateJsonString")

                val peer = peers[jid]

                if (peer != null) {
                    sendMingleMessage(peer.peerJid, peer.callId, MingleExtension.MingleAction.TRANSPORT_INFO,
                            iceCandidateJsonString, HashMap())
                }
            } catch (ex: JSONException) {
                Timber.e("Had a problem serializing the ice candidate: $ex")
            }
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
            Timber.i("[CALL-LOG] onIceCandidatesRemoved")
        }

        /**
         * CONNECTED starts or resumes the call, CLOSED closes it at once, FAILED closes it after
         * 30 seconds, and DISCONNECTED only records the state; other states are just logged.
         */
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            val peer = peers[jid]

            Timber.v("[CALL-LOG] IceConnectionChange -> %s", newState.name)

            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                Timber.i("[CALL-LOG] IceConnectionState ONGOING. Call is ongoing")

                // A CONNECTED after FAILED stops the delayed close and quits its thread.
                if (failedCallHandler != null) {
                    Timber.i("[CALL-LOG] killing closeCallThread and handler")
                    if (closeCallThread != null && closeCallThread!!.isAlive) {
                        Timber.i("[CALL-LOG] closeCallThread quit")
                        closeCallThread!!.quit()
                    }

                    Timber.i("[CALL-LOG] failedCallHandler remove callbacks and messages")
                    failedCallHandler!!.removeCallbacksAndMessages(null)
                }

                val app = SaltIMApplication.getInstance().applicationContext
                MediaPlayerService.stop(app)

                // Skipped on a reconnect after DISCONNECTED, so the start time, foreground
                // notification and audio focus are set once per call.
                if (!iceDisconnected) {
                    val handler = peerHandlerService
                    Timber.i("[CALL-LOG] inProgress()")
                    if (peer != null) {
                        Timber.i("[CALL-LOG] inProgress() callId: " + peer.callId + " startTime: " + peer.callTime)
                        NotificationHelper.cancelIncomingP2PCallNotification(handler.context)
                        val notification = NotificationHelper.createCallNotification(handler.context, peer)
                        EventDispatcher.getDefault().post(StartForegroundEvent(notification!!))
                        // The call time is taken when media first connects, not when signaling
                        // began.
                        val startTime = Timestamp().millis
                        peer.callTime = startTime
                        val timerState = handler.callTimerState
                        if (timerState.isRinging) {
                            timerState.isConnected = true
                        }
                        handler.callAudioManagerService.lastUpdateTime = startTime
                        EventDispatcher.getDefault().postSticky(CallStateChangedEvent(CallPeerState.IN_PROGRESS.status))
                        handler.audioFocusManagerService.startCall()
                        if (handler.callAudioManagerService.isVideoEnabled) {
                            peer.updateMute(true)
                        }
                        peer.updateHold(false, false)
                    }
                }

                // Status, iceDisconnected and lock-screen state are updated on every CONNECTED,
                // reconnects included.
                peer?.updateStatus(CallPeerState.IN_PROGRESS)

                iceDisconnected = false

                lockScreenPauseService.setCallInProgress(true)

                // Track stats
                Timber.i("[CALL-LOG] Tracking stats as call is IN_PROGRESS")

                val connection = peer?.peerConnection
                val localAudioTrack = webRTCCallService.localAudioTrack

                // Stats run on one call-stats HandlerThread, created once and reused. The poller
                // is built for this connection and posted to that thread; stopCallStats tears both
                // down.
                if (connection != null && localAudioTrack != null) {
                    // And now create the poller to read the call stats
                    callStatsLoggerService.let { it ->
                        if (it.statsThread == null) {
                            it.statsThread = HandlerThread("call-stats")
                            it.statsThread!!.start()

                            it.statsThread?.let { thread -> it.statsHandler = Handler(thread.looper) }
                        }

                        if (it.statsPoller == null) {
                            it.statsPoller = CallStatsPoller(connection, it.statsReporter)
                        }

                        it.statsPoller?.let { poller -> it.statsHandler?.post(poller) }
                    }
                }

                if (webRTCCallService.isVideoEnabled()) {
                    Timber.i("[CALL-LOG] IceConnectionState ONGOING. Video is enabled. Posting CallInProgress event")

                    EventDispatcher.getDefault().post(CallStateEvent())
                }
            } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                Timber.i("[CALL-LOG] IceConnectionState CLOSED")
                // Cleared so a later call's first CONNECTED is not treated as a reconnect.
                iceDisconnected = false
                closeCall()
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                Timber.i("[CALL-LOG] IceConnectionState FAILED. Will check call in 30 seconds")

                // Each FAILED makes a new thread and handler and replaces these fields. After
                // 30000 ms (30 s) the task closes the call and quits its own thread's looper.
                closeCallThread = HandlerThread("close-call")
                closeCallThread!!.start()
                failedCallHandler = Handler(closeCallThread!!.looper)
                failedCallHandler!!.postDelayed({ closeCall(); Looper.myLooper()?.quit() }, 30000)
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                Timber.i("[CALL-LOG] IceConnectionState DISCONNECTED")

                // Only DISCONNECTED sets the flag. The media connection stays open, and the next
                // CONNECTED counts as a reconnect.
                iceDisconnected = true
                lockScreenPauseService.setCallInProgress(false)
            }
        }

        override fun onIceConnectionReceivingChange(bool: Boolean) {
            Timber.v("IceConnectionReceivingChange -> $bool")
        }
    }

    /**
     * Acts only when video is enabled. It uses the single front camera, or selectCamera among
     * several; failing that, the same for back cameras; failing that, the first enumerated device.
     * Example: fronts [f1] gives f1, while fronts [] and backs [b1, b2] give selectCamera([b1,
     * b2]). With no devices the capturer stays null and only an error is logged.
     */
    fun configureVideo2() {
        // Video setting set to enabled
        if (webRTCCallService.isVideoEnabled()) {
            Timber.i("[CALL-LOG] Video call is enabled. Setting up video")

            val captureService = videoCaptureService
            Timber.i("[CAMERA-SERVICE] configureVideo()")
            val deviceNames = captureService.getCameraEnumerator().deviceNames
            val capturer: CameraVideoCapturer?
            if (!deviceNames.isNullOrEmpty()) {
                val frontCameras = captureService.cameraNames(true)
                val backCameras = captureService.cameraNames(false)
                var cameraName: String? = if (frontCameras.isNotEmpty()) {
                    if (frontCameras.size == 1) frontCameras[0] else captureService.selectCamera(frontCameras)
                } else if (backCameras.isNotEmpty()) {
                    if (backCameras.size == 1) backCameras[0] else captureService.selectCamera(backCameras)
                } else {
                    null
                }
                // If no name was chosen, the first device is used; it exists because deviceNames
                // is non-empty here.
                if (cameraName == null) {
                    cameraName = captureService.getCameraEnumerator().deviceNames[0]
                }
                capturer = if (!cameraName.isNullOrEmpty()) {
                    captureService.getCameraEnumerator().createCapturer(cameraName, captureService.cameraEventsHandler)
                } else {
                    null
                }
            } else {
                capturer = null
            }
            captureService.videoCapturer = capturer
            Timber.i("[CAMERA-SERVICE] video capturer null? " + (captureService.videoCapturer == null))

            val videoCapturer = captureService.videoCapturer
            if (videoCapturer != null) {
                val callService = captureService.webRtcCallService
                captureService.videoSource = callService.videoSource
                // The capturer sends frames into the shared video source through its capturer
                // observer. The local track built on that source is posted as a sticky event for
                // the UI.
                val helper = SurfaceTextureHelper.create("VideoCapture", captureService.eglBaseProvider.eglBaseContext())
                captureService.surfaceTextureHelper = helper
                val capturerObserver = captureService.videoSource.capturerObserver
                videoCapturer.initialize(helper, captureService.context, capturerObserver)
                val videoTrack = callService.factory.createVideoTrack("Video1a0", callService.videoSource)
                callService.localVideoTrack = videoTrack
                videoTrack?.setEnabled(true)
                val localVideoTrack = callService.localVideoTrack
                if (localVideoTrack != null) {
                    Timber.i("[CAMERA-SERVICE] configureVideo() local video track created. Posting sticky event")
                    EventDispatcher.getDefault().postSticky(LocalVideoTrackEvent(localVideoTrack))
                }
            }
            if (captureService.videoCapturer == null) {
                Timber.e("[CAMERA-SERVICE] Failed to create video capturer. Cannot support video call")
            }
        } else {
            Timber.i("[CALL-LOG] Video call is disabled.")
        }
    }

    /**
     * Per-remote call state. The jid is stripped of its resource, so peers and comparisons use
     * bare jids. As an inner class, its methods use the manager's currentPeer and services.
     */
    inner class CallPeer(jid: String?, val peerConnection: PeerConnection?, val isIncoming: Boolean, val callId: String) {
        val peerJid: String = JidUtils.stripResource(jid)
        var callTime: Long = 0
        var status: CallPeerState? = null
        var onHold = false
        var muted = false

        /**
         * Reports the change to the handler service, passing currentPeer as the reference peer
         * when one exists and this peer otherwise, then stores the new status.
         */
        fun updateStatus(peerState: CallPeerState) {
            if (currentPeer != null) {
                peerHandlerService.updatePeerState(this, peerState, currentPeer!!)
                status = peerState
            } else {
                peerHandlerService.updatePeerState(this, peerState, this)
                status = peerState
            }
        }

        /**
         * Hold and mute both turn off the local audio track, and each toggles it only when the
         * other is off: muted then unhold leaves it off. Going on hold loops the hold tone (loop
         * -1) and saves the audio mode; leaving hold stops the tone and restores the mode saved by
         * the last hold.
         */
        fun updateHold(onHold: Boolean, updateUI: Boolean) {
            this.onHold = onHold
            if (!muted) {
                webRTCCallService.localAudioTrack!!.setEnabled(!onHold)
            }

            val handler = peerHandlerService
            val audioManagerService = handler.audioFocusManagerService
            val tonePlayer = handler.holdTonePlayer
            if (this.onHold) {
                Timber.i("[CALL-LOG] play hold")
                val soundPool = tonePlayer.soundPool
                if (soundPool != null) {
                    tonePlayer.streamId = soundPool.play(tonePlayer.soundId, 1.0f, 1.0f, 0, -1, 1.0f)
                } else {
                    Timber.i("Sound pool not available for hold tone")
                }
                val audioManager = audioManagerService.audioManager
                Timber.i("[CALL-AUDIO-MGR] hold enabled. Storing audio mode: " + audioManager.mode)
                audioManagerService.savedAudioMode = audioManager.mode
            } else {
                Timber.i("[CALL-LOG] stop hold")
                tonePlayer.soundPool?.stop(tonePlayer.streamId)
                Timber.i("[CALL-AUDIO-MGR] hold disabled. Restoring audio mode: " + audioManagerService.savedAudioMode)
                audioManagerService.audioManager.mode = audioManagerService.savedAudioMode
            }

            // Sticky, so a UI that subscribes later still sees the latest hold state.
            EventDispatcher.getDefault().postSticky(HoldStateChangedEvent(this.onHold))
        }

        /**
         * Mirrors updateHold: the local track is toggled only when not on hold. currentPeer and
         * its connection must be non-null for the getStats call. The outgoing notification (id 5)
         * is then replaced by the ongoing call notification under id 1.
         */
        fun updateMute(muted: Boolean) {
            this.muted = muted

            currentPeer!!.peerConnection!!.getStats { }

            if (!onHold) {
                webRTCCallService.localAudioTrack!!.setEnabled(!muted)
            }

            val handler = peerHandlerService
            Timber.i("[CALL-LOG] muteChanged(): " + this.muted + ". Updating ongoing call notification")
            EventDispatcher.getDefault().postSticky(MuteStateChangedEvent(this.muted))

            Timber.i("[NOT-MGR] showOngoingCallNotification")
            val context = handler.context
            Timber.i("[NOTIFICATIONS] Showing ongoing call notification. Filter level: "
                    + NotificationHelper.getInterruptionFilterDescription(context))
            val notification = NotificationHelper.createCallNotification(context, this)
            NotificationHelper.cancelNotification(5, context)
            NotificationHelper.showNotification(context, 1, notification)
        }
    }
}
