/*
 * Runs as a bound Android service that drives multi-party voice conferences over XMPP multi-user
 * chat rooms, with WebRTC peer connections carrying the audio. ConnectionHandler attaches the
 * signalling, Jingle, MUC and presence listeners when the XMPP connection authenticates and
 * detaches them on close. Incoming invitations, EventBus events and those listeners then create,
 * join, reject or tear down the single activeConference. Signalling messages drive each Peer's
 * offer/answer and ICE exchange, while the ConferenceRoom callbacks (joined, left, onJoinFinished,
 * onLeft, onMuteChanged) update audio routing, the wake lock, notifications, sounds and the sticky
 * participant list. When a call ends a call log is recorded and, with mpop enabled, mirrored to
 * the user's other devices.
 */
package com.fenvotor.saltim.voip

import android.app.Notification
import app.di.InjectedService
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.SoundPool
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Pair
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import app.saltaccount.SaltAccountService
import app.chat2.AudioHelper
import app.voip.call.CallStateFlags
import app.voip.call.CallStateHelper
import app.calls.CallManager2
import app.calls.ContactRepository
import app.profile.AppConfig
import conference.AudioRouteChangedEvent
import callevents.CallStateChangedEvent
import conference.CloseConferenceRunnable
import conference.GsmInterruptEvent
import app.callstate.MessageStore
import conference.MucFilter
import conference.MucListener
import callevents.MuteStateChangedEvent
import participants.Participant
import conference.PresenceFilter
import conference.PresenceListener
import app.events.ConnectionState
import events.CallEndEvent
import events.ConferenceAcceptEvent
import events.ConferenceDeclineEvent
import events.ConferenceDestroyedEvent
import events.ConferenceEvent
import events.ConferenceIncomingEvent
import events.ConferenceInvite
import events.ConferenceMembersEvent
import events.ConferenceMuteEvent
import app.events.ConferenceStartEvent
import events.ReconnectingEvent
import events.RemoveRoomEvent
import app.events.RoomJoinEvent
import events.RoomsUpdatedEvent
import events.SpeakerStateEvent
import events.UserChangeEvent
import events.UserRejectedEvent
import chat.ext.BroadcastCancelReason
import chat.ext.CallLogUpdateElement
import chat.ext.ConversationType
import app.groupchat.RecipientResolver
import app.chat.JidHolder
import jingle.JingleContent
import jingle.JingleIq
import jingle.RtpDescription
import app.messaging.MessageSender
import app.messaging.MpopService
import app.notification.service.NotificationService
import permission.PermissionChecker
import app.device.PreferenceService
import app.call.CallAudioManager
import app.calls2.RoomListLoader
import app.ui.datetime.ConversationSettings
import app.calls.signaling.MingleExtension
import app.calls.signaling.CallManager2 as SignalingCallManager
import ssrc.SsrcInfo
import ssrc.SsrcSource
import org.joda.time.DateTime
import app.util3.JidUtils

import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.receivers.EventBusReceiver
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity

import dagger.hilt.android.AndroidEntryPoint

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.AbstractConnectionListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.NotFilter
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.muc.InvitationListener
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jxmpp.jid.EntityJid
import org.jxmpp.jid.impl.JidCreate
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

import fenvotor.com.saltim.R

import timber.log.Timber

/**
 * One instance serves as the MUC invitation listener, the listener for every Peer and for the
 * active ConferenceRoom, and the audio route listener for CallAudioRouter, so all conference
 * callbacks converge on this object's state.
 */
@AndroidEntryPoint
class ConferenceManager: InjectedService(), InvitationListener, Peer.PeerListener,
        CallAudioRouter.AudioRouteListener, ConferenceRoom.ConferenceListener, Peer.ParticipantListener {

    /**
     * Bound clients receive this same service instance through getService, so they see the same
     * activeConference and listeners that the XMPP callbacks update.
     */
    private val binder = LocalBinder()

    @Inject @JvmField var callLogManager: CallManager2? = null
    @Inject @JvmField var contactManager: ContactRepository? = null
    @Inject lateinit var groupChatService: RecipientResolver

    inner class LocalBinder: Binder() {
        fun getService(): ConferenceManager = this@ConferenceManager
    }

    /**
     * The only conference this service tracks, and null means not in a conference, which
     * isInConference and most handlers check. It is set by invitationReceived, joinRoom or a
     * ConferenceStartEvent. It is cleared by UserRejectedEvent and a few invitation branches, and
     * by onLeft unless the room reports leaveFailed.
     */
    var activeConference: ConferenceRoom? = null

    private var callAudioRouter: CallAudioRouter? = null

    /**
     * Taken from webRtcComponents in onCreate and handed to every Peer created on INITIATE.
     */
    var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Built by initIceServers and replaced by addTurnServer; each new Peer receives it through
     * getIceServers.
     */
    var iceServers: LinkedList<PeerConnection.IceServer>? = null

    /**
     * True once the telephony call-state listener is registered. It prevents double registration
     * in registerListeners, lets onDestroy unregister only once, and also gates acceptCall.
     */
    var phoneStateListening = false

    /**
     * Created in onJoinFinished and released and nulled in onLeft. joined and left use safe calls,
     * so no sound plays outside that window; the two ids are the handles returned by load and
     * passed to play.
     */
    private var soundPool: SoundPool? = null
    private var joinSoundId = 0
    private var leaveSoundId = 0

    /**
     * Built in onJoinFinished immediately before the foreground start request, because
     * onStartCommand hands this value to startForeground.
     */
    private var ongoingNotification: Notification? = null

    /**
     * Created on the thread that constructs the service, so the ring timeout is posted and
     * cancelled on the same queue through this one handler.
     */
    private val handler = Handler()

    companion object {

        // Holds the inverse of the last state passed to setMicrophoneState, lives in the
        // companion, and is reset to false when a conference is terminated or destroyed. Joining
        // and each participant join call setMicrophoneState(!microphoneMuted), so the chosen mute
        // survives those events.
        private var microphoneMuted = false

        // Here true means the microphone is on. The method stores the inverse and posts
        // ConferenceMuteEvent(state), whose subscriber calls setMute(!enabled). Example:
        // setMicrophoneState(false) gives microphoneMuted = true, an event with enabled = false,
        // and setMute(true).
        @JvmStatic
        fun setMicrophoneState(state: Boolean) {
            //microphone enabled = true
            //microphone disabled = false
            Timber.i("[CONF-CALL-LOG] setMicrophoneState: %s", state)
            microphoneMuted = !state
            EventBus.getDefault().post(ConferenceMuteEvent(state))
        }

        init {
            // Registered when the companion is initialised, so incoming messages carry a parsed
            // MingleExtension in this namespace, which signalingListener casts to.
            ProviderManager.addExtensionProvider("mingle", "http://www.saltim.com/sm", MingleExtension.MingleParser())
        }
    }

    /**
     * Wires this service into each authenticated XMPP session and unwires it on close. connection
     * and chatManager hold the current session and are null while disconnected;
     * onEvent(ConferenceStartEvent) and sendStanza check them before use.
     */
    inner class ConnectionHandler: AbstractConnectionListener() {

        var connection: XMPPConnection ? = null
        var chatManager: MultiUserChatManager ? = null


        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            Timber.i("[CONF-CALL-LOG] Authenticated")
            this.connection = connection
            // Only messages matching the conference filter that are not of error type reach
            // signalingListener; error replies are filtered out before the cast there.
            connection.addSyncStanzaListener(signalingListener, AndFilter(MingleExtension.conferenceFilter, NotFilter(MessageTypeFilter.ERROR )))
            // Jingle IQs of type set are routed to JingleIqHandler, which is given this service.
            connection.registerIQRequestHandler(JingleIqHandler(this@ConferenceManager, IQ.Type.set, IQRequestHandler.Mode.sync))
            connection.addSyncStanzaListener(mucListener, mucFilter)
            connection.addSyncStanzaListener(presenceListener, presenceFilter)

            val instance = MultiUserChatManager.getInstanceFor(this.connection)
            chatManager = instance
            // The instance registered here is fetched through the application helper, and
            // connectionClosed removes the same instance.
            instance?.addInvitationListener(SaltIMApplication.AppHelper.getInstance().getConferenceManager())
            // Refreshes the sticky room list now that a session exists.
            loadRoomList()
        }

        /**
         * Undoes every registration made in authenticated and nulls both fields. It then posts an
         * empty sticky RoomsUpdatedEvent so the UI shows no rooms while offline; the error path
         * reuses this method.
         */
        override fun connectionClosed() {
            Timber.i("[CONF-CALL-LOG] Disconnected")
            chatManager?.let { chatManager ->
                chatManager.removeInvitationListener(SaltIMApplication.AppHelper.getInstance().getConferenceManager())
                this.chatManager = null
            }
            connection?.let { connection ->
                connection.removeSyncStanzaListener(mucListener)
                connection.removeSyncStanzaListener(signalingListener)
                connection.removeSyncStanzaListener(presenceListener)
                this.connection = null
            }
            EventBus.getDefault().postSticky(RoomsUpdatedEvent(ArrayList()))
        }

        /**
         * Reloads rooms and, if a conference is active, rejoins its room and requests audio focus
         * again. RECONNECTED is posted even when the rejoin throws, because those errors are only
         * logged.
         */
        override fun reconnectionSuccessful() {
            Timber.i("[CONF-CALL-LOG] Reconnection successful")
            loadRoomList()
            if (isInConference()) {
                try {
                    Timber.i("[CONF-CALL-LOG] Rejoin conference %s", activeConference!!.name)
                    activeConference!!.rejoin()
                    AudioHelper.requestAudioFocus(this@ConferenceManager)
                } catch (e: XMPPException.XMPPErrorException) {
                    Timber.e("[CONF-CALL-LOG] Failed to rejoin conference ${activeConference!!.name} $e")
                } catch (e: SmackException) {
                    Timber.e("[CONF-CALL-LOG] Failed to rejoin conference ${activeConference!!.name} $e")
                }
                EventBus.getDefault().post(CallStateChangedEvent(ConnectionState.RECONNECTED))
            }
        }

        override fun connectionClosedOnError(exception: Exception) {
            connectionClosed()
        }

    }

    var connectionHandler: ConnectionHandler? = null

    /**
     * Posted for 60 seconds when an invitation arrives. If a conference still exists when it
     * fires, it posts ConferenceEvent, which the terminate handler turns into leaving the room.
     * The accept and reject handlers remove it, and it does nothing if the conference has already
     * been cleared.
     */
    private val ringTimeoutRunnable: Runnable = Runnable {
        if (isInConference()) {
            handler.removeCallbacks(ringTimeoutRunnable)
            EventBus.getDefault().post(ConferenceEvent())
        }
    }

    /**
     * Injected during super.onCreate(); most uses dereference these with !!, so they are only
     * usable after onCreate has run.
     */
    @Inject @JvmField var roomProvider: RoomListLoader? = null
    @Inject @JvmField var proximityController: CallAudioManager? = null
    @Inject @JvmField var wakeLockHolder: MessageStore? = null
    @Inject @JvmField var webRtcComponents: SignalingCallManager? = null

    @Inject @JvmField var callState: CallStateHelper? = null
    @Inject @JvmField var contextHolder: ConversationSettings? = null
    @Inject @JvmField var speakerState: CallStateFlags? = null
    @Inject @JvmField var preferences: PreferenceService? = null

    @Inject @JvmField var chatNotifier: NotificationService? = null
    @Inject @JvmField var permissionChecker: PermissionChecker? = null
    @Inject @JvmField var mpopManager: MpopService? = null
    @Inject @JvmField var mpopSender: MessageSender? = null
    @Inject @JvmField var mpopIdProvider: SaltAccountService? = null

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * super.onCreate() must come first because the injected preferences and webRtcComponents are
     * read by initIceServers and the factory lookup below. connectionHandler and the router exist
     * before registerListeners subscribes this service to EventBus.
     */
    override fun onCreate() {
        super.onCreate()
        connectionHandler = ConnectionHandler()
        callAudioRouter = CallAudioRouter(this, this)
        initIceServers()
        peerConnectionFactory = webRtcComponents!!.webRTCCallService.getPeerConnectionFactory()

        registerListeners()
    }

    /**
     * Reverses registerListeners: it unsubscribes from EventBus and stops telephony listening only
     * if it was started.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        if (phoneStateListening) {
            (contextHolder!!.context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            phoneStateListening = false
        }
        super.onDestroy()
    }

    /**
     * Promotes the service to the foreground with id 1, the same id the terminate and destroy
     * handlers cancel. From API 34 the phone-call service type is passed, and nothing is started
     * until onJoinFinished has built the notification; below that, the two-argument form is used.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, ongoingNotification)
        } else {
            Timber.d("Toby - this is being called - in conf manager")
            ongoingNotification?.let {
                startForeground(1, it, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Replaces the ICE list with an optional STUN entry on the XMPP host at port 3478 plus one
     * TURN entry for the given server. Example: "relay:5349" becomes "turn:relay:5349". The
     * getIceServers() call may first rebuild the defaults, but clear() discards them anyway.
     */
    fun addTurnServer(turnServer: String) {
        getIceServers()!!.clear()
        if (preferences!!.isStunEnabled()) iceServers!!.add(PeerConnection.IceServer("stun:${AppConfig.getXmppHost()}:3478"))
        iceServers!!.add(PeerConnection.IceServer("turn:$turnServer", "turn", "TURN_PASSWORD"))
    }

    /**
     * Always installs a fresh list. When the configured host is blank the list stays empty, so
     * peers get no STUN or TURN entries. STUN follows isStunEnabled and TURN follows the
     * "turn_enabled" preference, which defaults to true; both point at port 3478 on the host.
     */
    private fun initIceServers() {
        iceServers = LinkedList()
        val host = AppConfig.getXmppHost()
        if (host != "") { //Only use specific server settings if the host is set
            if (preferences!!.isStunEnabled()) iceServers?.add(PeerConnection.IceServer("stun:$host:3478"))
            if (preferences!!.sharedPreferences.getBoolean("turn_enabled", true)) iceServers?.add(
                PeerConnection.IceServer(
                    "turn:$host:3478",
                    "turn",
                    "TURN_PASSWORD"
                )
            )
        }
    }

    @JvmName("iceServersOrDefault")
    private fun getIceServers(): LinkedList<PeerConnection.IceServer>? {
        if (iceServers!!.isEmpty()) initIceServers()
        return iceServers
    }

    /**
     * Handles the per-peer signalling handshake and drops messages that arrive when no conference
     * is active. INITIATE creates a Peer keyed by the sender's full address, answers INITIATE_ACK
     * and starts an audio-only offer. OFFER and ANSWER set the remote description, and ANSWER is
     * acknowledged. TRANSPORT_INFO adds one ICE candidate. Messages for unknown peers are logged
     * and ignored.
     */
    private val signalingListener = StanzaListener {
        if (!isInConference()) {
            Timber.w("Conference removed before signalling completed")
            return@StanzaListener
        }
        // The cast relies on the filter registered in authenticated and on the mingle provider
        // registered in the companion.
        val packet = (it as Message).getExtension("mingle", "http://www.saltim.com/sm") as MingleExtension
        Timber.d("FROM: %s", it.from)
        val action = packet.action
        Timber.d("Conference signal [$action]")

        if (action == MingleExtension.MingleAction.INITIATE) {
            // The peer is stored in activeConference.peers under it.from.toString(), the key that
            // the OFFER, ANSWER and TRANSPORT_INFO branches and left() use to find it again.
            val peer = activeConference!!.addPeer(it.from.toString(), packet.messageId, this@ConferenceManager, peerConnectionFactory, getIceServers(), this@ConferenceManager)

            //We respond to a PEER_INITIATE signal with an INITIATE_ACK
            peer.conferenceManager.sendStanza(MingleExtension.create(peer.jid, peer.conferenceId, JidUtils.getLocalPart(peer.jid), MingleExtension.MingleAction.INITIATE_ACK, "", HashMap<String, String>()))

            //After sending an INITIATE_ACK, we immediately create and send an OFFER
            val constraints = MediaConstraints()
            // The offer asks to receive audio but not video, so the negotiated session is audio
            // only; the offer result arrives through the peer's sdpObserver.
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            peer.peerConnection.createOffer(peer.sdpObserver, constraints)

        }

        if (action == MingleExtension.MingleAction.OFFER) {
            //When we receive an OFFER signal from a Peer, we set it as our remote description
            val peer: Peer? = activeConference!!.peers[it.from.toString()]
            if (peer != null) {
                peer.peerConnection.setRemoteDescription(
                    peer.sdpObserver,
                    SessionDescription(
                        SessionDescription.Type.OFFER,
                        packet.body
                    )
                )
            } else {
                Timber.w("Peer removed before signalling completed")
            }
        } else if (action == MingleExtension.MingleAction.ANSWER) {
            //When we receive an ANSWER signal from a Peer, we set it as our remote description and send an ANSWER_ACK
            val peer: Peer? = activeConference!!.peers[it.from.toString()]
            if (peer != null) {
                peer.peerConnection.setRemoteDescription(
                    peer.sdpObserver,
                    SessionDescription(
                        SessionDescription.Type.ANSWER,
                        packet.body
                    )
                )
                peer.conferenceManager.sendStanza(MingleExtension.create(peer.jid, peer.conferenceId, JidUtils.getLocalPart(peer.jid), MingleExtension.MingleAction.ANSWER_ACK, "", HashMap<String, String>()))
            } else {
                Timber.w("Peer removed before signalling completed")
            }
        } else if (action == MingleExtension.MingleAction.TRANSPORT_INFO) {
            //When we receive TRANSPORT_INFO signals from a Peer, we add it to our list of remote ICE candidates
            val peer: Peer? = activeConference!!.peers[it.from.toString()]
            if (peer != null) {
                try {
                    // Example body {"mid":"audio","mline":0,"sdp":"candidate:…"} becomes
                    // IceCandidate("audio", 0, "candidate:…"). A missing key or bad JSON raises
                    // JSONException, which is logged, and the candidate is discarded.
                    val jsonObject = JSONObject(packet.body)
                    peer.peerConnection.addIceCandidate(
                        IceCandidate(
                            jsonObject.getString("mid"),
                            jsonObject.getInt("mline"),
                            jsonObject.getString("sdp")
                        )
                    )
                } catch (e: JSONException) {
                    Timber.e("Failed to parse ICE candidate: $e")
                }
            } else {
                Timber.w("Peer removed before sirgnalling completed")
            }
        }
    }

    /**
     * Only releases audio focus and posts ConferenceEvent; the actual teardown happens in that
     * event's subscriber.
     */
    fun terminateConference() {
        Timber.d("[CONF-CALL-LOG] Conference Call was terminated")
        AudioHelper.abandonAudioFocus2(this)
        EventBus.getDefault().post(ConferenceEvent())
    }

    fun isInConference() = activeConference != null

    /**
     * Only the off-hook state is acted on: when a regular phone call becomes active during a
     * conference, a GsmInterruptEvent is posted for other components to handle.
     */
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> if (isInConference()) {
                    EventBus.getDefault().post(GsmInterruptEvent())
                }
            }
        }
    }

    /**
     * Registers each listener only if it is not already registered. On Android 12 and later
     * without the phone-state permission it returns after the EventBus step, so
     * phoneStateListening stays false.
     */
    fun registerListeners() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) if (!permissionChecker!!.hasPhoneStatePermission()) return
        if (!phoneStateListening) {
            (contextHolder!!.context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            phoneStateListening = true
        }
    }

    /**
     * Switches to the earpiece first, then registers listeners. Focus is requested and
     * ConferenceAcceptEvent posted only when phoneStateListening is true after that registration.
     */
    fun acceptCall() {
        if (speakerState != null) {
            speakerState!!.isSpeakerOn = false
            proximityController?.setSpeakerOn(false)
        }
        registerListeners()
        if (phoneStateListening) {
            Timber.d("[CONF-CALL-LOG] Conference Call was accepted")
            AudioHelper.requestAudioFocus(this)
            EventBus.getDefault().post(ConferenceAcceptEvent())
        }
    }

    /**
     * Declines the pending invitation if there is one, swallowing any exception, then drops audio
     * focus. It posts UserRejectedEvent, whose subscriber rejects again, logs the call and clears
     * the conference.
     */
    fun rejectCall() {
        registerListeners()
        Timber.d("[CONF-CALL-LOG] Conference Call was rejected")
        if (activeConference != null) {
            try {
                activeConference!!.rejectInvitation()
            } catch (e: Exception) {
                Timber.e("%s Failed to reject conference", "[CONF-MGR]")
            }
        }
        AudioHelper.abandonAudioFocus2(this)
        EventBus.getDefault().post(UserRejectedEvent())
    }

    /*============Event Bus============*/
    @Subscribe
    fun onEvent(event: ConferenceStartEvent) {
        // Starts a conference with event.members. First it looks for an existing room whose member
        // JIDs equal, as sets, the expected ones: own JID, other mpop JIDs when enabled, and the
        // requested members. Example: own a, members {b, c}, no mpop gives the expected set {a, b,
        // c}, so a room listing c, a, b is joined. Otherwise a new room is created unless a call
        // is already running.
        val rooms = loadRoomList()
        // The MUC manager may be missing if authenticated has not set it; it is recovered from the
        // live connection, and the method stops if there is none.
        if (connectionHandler!!.chatManager == null) {
            if (connectionHandler!!.connection != null) {
                connectionHandler!!.chatManager = MultiUserChatManager.getInstanceFor(connectionHandler!!.connection)
            }
            if (connectionHandler!!.chatManager == null) {
                Timber.e("Failed to update rooms. MultiUserChatManager is null")
                return
            }
        }

        //Join an existing room if it already has exactly the requested members
        for (invite in rooms) {
            val multiUserChat = connectionHandler!!.chatManager!!.getMultiUserChat(invite.room)
            val members = ConferenceRoom.fetchMembers(connectionHandler!!.chatManager, multiUserChat)
            val memberJids = ArrayList<String>()
            for (pair in members) {
                memberJids.add(pair.second)
            }
            val expectedJids = ArrayList<String>()
            if (mpopManager!!.isMPopEnabled()) {
                expectedJids.add(JidHolder.getMyJid())
                for (mpopJid in mpopManager!!.getMpopJids()) {
                    if (mpopJid != JidHolder.getMyJid()) {
                        expectedJids.add(mpopJid)
                    }
                }
            } else {
                expectedJids.add(JidHolder.getMyJid())
            }
            for (pair in event.members) {
                expectedJids.add(pair.second)
            }
            // Set comparison ignores order and duplicates, so a room matches even if its
            // description lists a JID twice.
            if (HashSet(expectedJids) == HashSet(memberJids)) {
                joinRoom(invite)
                return
            }
        }

        try {
            if (!callState!!.isInCall()) {
                Timber.d("Created a new room")
                // The creator is the local username with its first "_at_" turned into "@", e.g.
                // "user_at_host" becomes "user@host". With mpop enabled the account JID is used
                // instead.
                var roomCreator = JidHolder.instance.jidUser.replaceFirst("_at_", "@")
                if (mpopManager!!.isMPopEnabled()) {
                    roomCreator = mpopIdProvider!!.getAccountJid()
                }
                val jid = SaltIMApplication.AppHelper.myJid
                // This is event.members itself, so the mpop pairs added below also change the
                // event's list; each added pair uses roomCreator as its name part.
                val members = event.members
                if (mpopManager!!.isMPopEnabled()) {
                    for (mpopJid in mpopManager!!.getMpopJids()) {
                        if (mpopJid != JidHolder.getMyJid()) {
                            members.add(Pair(roomCreator, mpopJid))
                        }
                    }
                }
                // The start time is set before join(false), the outgoing form; accept and joinRoom
                // call join(true).
                activeConference = ConferenceRoom(connectionHandler!!.chatManager, roomCreator, jid, members, this)
                activeConference!!.startTime = DateTime().millis
                activeConference!!.join(false)
            } else {
                Toast.makeText(this, getString(R.string.already_on_call_create_conference), Toast.LENGTH_SHORT).show()
                Timber.w("Can not make a conference, already on a call")
            }
        } catch (e: SmackException) {
            Timber.e("Tried to create a room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Tried to create a room: %s", e)
        }
    }

    /**
     * Terminate handler. It cancels the ongoing (id 1) and incoming notifications, clears the mute
     * flag and records the call log through cleanupRoom, then leaves the room with leave2, or
     * calls onLeft directly when no conference exists. cleanupRoom must run first because it reads
     * activeConference, which onLeft can null.
     */
    @Subscribe
    fun onEvent(event: ConferenceEvent?) { //When we receive a Terminate call event
        Timber.d("onEvent ConferenceEvent.Terminate")

        NotificationHelper.cancelNotification(1, this) //Remove ongoing conference notification
        NotificationHelper.cancelIncomingConferenceCallNotification(this)
        microphoneMuted = false

        //Send call log
        cleanupRoom()

        if (activeConference != null) {
            activeConference!!.leave2()
        } else {
            Timber.i("%sCalling left() from onEvent ConferenceEvent.Terminate", "[CONF-MGR]")
            onLeft()
        }

        stopService(Intent(this, MediaPlayerService::class.java))

        stopForeground(true)

        // The room list is reloaded and re-posted so UI lists reflect the room the user just left.
        loadRoomList() //Reload the conference list
    }

    /**
     * Destroy handler. It follows the terminate sequence but destroys the MUC room for all
     * occupants instead of leaving it. The chat, peers and listener are captured in locals first
     * because listener.onLeft() may null activeConference before the room is destroyed.
     */
    @Subscribe
    fun onEvent(event: ConferenceDestroyedEvent?) { //When we receive a Destroy conference call event
        Timber.d("onEvent ConferenceEvent.DestroyRoom")

        NotificationHelper.cancelNotification(1, this) //Remove ongoing conference notification
        NotificationHelper.cancelIncomingConferenceCallNotification(this)
        microphoneMuted = false

        //Send call log
        cleanupRoom()

        if (activeConference != null) {
            val localConference: ConferenceRoom = activeConference!!
            val localChat: MultiUserChat = localConference.chat
            val localPeers: HashMap<String, Peer> = localConference.peers
            val localListener: ConferenceRoom.ConferenceListener = localConference.listener
            Timber.i("[CONFERENCE-OBJ]Calling left() from destroyConference()")
            // onLeft runs before the destroy request, so local audio, notification and wake-lock
            // state is already torn down even if the server never answers.
            localListener.onLeft()
            try {
                try {
                    localChat.destroy(null, null)
                    Timber.d("Room has been destroyed")
                } catch (e: SmackException.NoResponseException) {
                    e.printStackTrace()
                } catch (e: XMPPException.XMPPErrorException) {
                    e.printStackTrace()
                } catch (e: SmackException.NotConnectedException) {
                    e.printStackTrace()
                }
            } finally {
                for (peer in localPeers.values) {
                peer.dispose()
                }
                localPeers.clear()
                System.gc()
            }
            localChat.removeParticipantStatusListener(localConference.participantListener)
        } else {
            onLeft()
        }

        stopService(Intent(this, MediaPlayerService::class.java))

        stopForeground(true)

        loadRoomList() //Reload the conference list
    }

    private fun cleanupRoom() {
        if (activeConference != null) {
            var roomName = activeConference!!.chat.room.toString()
            if (roomName.contains("@")) {
                roomName = roomName.split("@").toTypedArray()[0]
            }
            var contact: Contact? = null

            if(activeConference!!.useConfigForm) {
                callLogManager!!.recordConferenceCall(
                    activeConference!!.startTime,
                    DateTime().millis,
                    contact,
                    roomName,
                    activeConference!!.participants,
                    activeConference!!.participantsByJid.keys,
                    activeConference!!.useConfigForm
                )
                sendCallLog(roomName, contact)
            }
            else {
                try {
                    val inviterJid = activeConference!!.inviter

                    val inviter: String? = if(inviterJid != null) {
                        // The inviter's full JID is cut at "/", e.g. "bob@host/phone" becomes
                        // "bob@host", for the contact lookup and the mpop check.
                        inviterJid.substring(0, inviterJid.indexOf("/"))
                    } else {
                        null
                    }

                    if (inviter != null) {
                        contact = contactManager?.findContactByJid(inviter)
                    }

                    //An unanswered call from one of our own mpop devices is not logged here
                    val answeredElsewhere = activeConference!!.startTime == 0L && mpopManager!!.getMpopJids().contains(inviter)

                    if (!answeredElsewhere) {
                        //Record call log
                        callLogManager!!.recordConferenceCall(
                            activeConference!!.startTime,
                            DateTime().millis,
                            contact,
                            roomName,
                            activeConference!!.participants,
                            activeConference!!.participantsByJid.keys,
                            activeConference!!.useConfigForm
                        )

                        //Send instant message
                        sendCallLog(roomName, contact)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            EventBus.getDefault().post(CallEndEvent())
        }
    }

    /**
     * Stamps the start time and joins in incoming mode. The ring timeout is removed only after
     * join returns; if join throws, the timeout stays armed and later ends the call.
     */
    @Subscribe
    fun onEvent(event: ConferenceAcceptEvent?) {
        Timber.d("onEvent ConferenceEvent.Accept")
        try {
            activeConference!!.startTime = DateTime().millis
            activeConference!!.join(true)
            handler.removeCallbacks(ringTimeoutRunnable)
        } catch (e: SmackException) {
            Timber.e("Failed to join room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Failed to join room: %s", e)
        }
    }

    /**
     * Replaces the incoming-call notification with the incoming conference screen for event.name.
     */
    @Subscribe
    fun onEvent(event: ConferenceIncomingEvent) {
        NotificationHelper.cancelIncomingConferenceCallNotification(this)

        ConferenceCallActivity.ConferenceCallIntents.startIncomingConference(this, event.name)

    }

    /**
     * Rejects immediately, then runs CloseConferenceRunnable 3 seconds later through a new Handler
     * on the posting thread.
     */
    @Subscribe
    fun onEvent(event: ConferenceDeclineEvent?) {
        rejectCall()

        Handler().postDelayed(CloseConferenceRunnable(), 3000L)
    }

    /**
     * Resets the speaker and proximity state and rejects the invitation if one is pending; only
     * SmackException is caught there. It logs the call through cleanupRoom before clearing
     * activeConference, because cleanupRoom reads it, then cancels the ring timeout.
     */
    @Subscribe
    fun onEvent(event: UserRejectedEvent?) {
        NotificationHelper.cancelIncomingConferenceCallNotification(this)

        Timber.d("onEvent ConferenceEvent.Reject")
        speakerState!!.reset()
        proximityController!!.endCall()

        try {
            if (activeConference != null) activeConference!!.rejectInvitation()
        } catch (e: SmackException) {
            Timber.e("Failed to reject room invitation: %s", e)
        }

        cleanupRoom()

        activeConference = null

        handler.removeCallbacks(ringTimeoutRunnable)
    }

    @Subscribe
    fun onEvent(event: ReconnectingEvent?) {
        // The participant map is emptied while reconnecting; subscribers see the change only when
        // updateParticipants2 next posts.
        if (isInConference()) {
            activeConference!!.participantsByJid.clear()
        }
    }

    /**
     * As a sticky subscriber it also receives the last posted state as soon as registerListeners
     * subscribes it. Only the exact status string below is acted on: registerListeners runs 3
     * seconds later and registers only what is not yet registered.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: CallStateChangedEvent) {
        val status = event.state
        if (status == null) {
            Timber.w("onEvent.CallStateChanged -> No state to compare. Cannot continue")
            return
        }
        when (status) {
            "CALL_STATUS_RECONNECTED" -> {
                Timber.i("%sStatus is CALL_STATUS_RECONNECTED", "[CONF-MGR]")
                Handler().postDelayed({
                    registerListeners()
                }, 3000)
            }
        }
    }

    @Subscribe
    fun onEvent(event: RoomJoinEvent) {
        Timber.d("onEvent ConferenceEvent.Join")

        // The event must carry an invite; a null one throws here.
        joinRoom(event.invite!!)
    }

    @Subscribe
    fun onEvent(event: RemoveRoomEvent) {
        Timber.d("onEvent ConferenceEvent.RemoveRoom")
        try {
            ConferenceRoom(connectionHandler!!.chatManager, null as ConferenceInvite?, JidHolder.instance.jidUser, this)
            throw NullPointerException()
        } catch (e: SmackException) {
            Timber.e("Failed to destroy the room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Failed to destroy the room: %s", e)
        }
    }

    /**
     * Returns the provider's rooms and also posts them as a sticky RoomsUpdatedEvent, so UI
     * components that subscribe later still get the latest list.
     */
    fun loadRoomList(): MutableList<ConferenceInvite> {
        val rooms: MutableList<ConferenceInvite> = roomProvider!!.loadAvailableRooms()

        //Update list of available rooms for UI components
        EventBus.getDefault().postSticky(RoomsUpdatedEvent(rooms))

        return rooms
    }

    @Subscribe
    fun onEvent(speakerEvent: SpeakerStateEvent) {
        // Keeps the shared speaker flag and the audio controller in step; ignored when
        // speakerState was not injected.
        if (speakerState != null) {
            speakerState!!.isSpeakerOn = speakerEvent.speakerOn
            proximityController?.setSpeakerOn(speakerEvent.speakerOn)
        }
    }

    @Subscribe
    fun onEvent(microphoneEvent: ConferenceMuteEvent) {
        Timber.i("[CONF-CALL-LOG] setMute being called from new microphone event")
        // enabled false means mute, so setMute(true); an active conference is required.
        activeConference!!.setMute(!microphoneEvent.enabled)
    }

    @Subscribe
    fun onEvent(invite: ConferenceMembersEvent) {
        Timber.d("New Invite event")
        val conference = activeConference!!
        Timber.d("Updating Room Configuration with new members")
        val chat = conference.chat
        // The answer form is taken before loadMembers. members is conference.participants itself,
        // so each add below changes the conference's own list and the JSON written to the room.
        val form = chat.configurationForm.createAnswerForm()
        conference.loadMembers(chat)
        val contacts = invite.contacts
        val members = conference.participants
        for (contact in contacts) {
            if (conference.accounts.isMPopEnabled()) {
                for (jid in contact.jids) {
                    members.add(Pair(contact.name, jid))
                    conference.participantsByJid[jid] = Participant(contact.name, jid)
                }
                continue
            }
            members.add(Pair(contact.name, contact.jid))
            conference.participantsByJid[contact.jid] = Participant(contact.name, contact.jid)
        }

        val builder = StringBuilder("[CONFERENCE-OBJ] Current members:\n")
        for (pair in members) {
            builder.append("Name: ")
            builder.append(pair.first)
            builder.append(" Jid: ")
            builder.append(pair.second)
            builder.append("\n")
        }
        Timber.i(builder.toString())

        //Add room owners that are not yet in the description members
        for (affiliate in chat.owners) {
            var found = false
            for (pair in members) {
                // The match is case-insensitive and the loop does not break, so found only records
                // whether any member matched.
                if (pair.second.equals(affiliate.jid.toString(), ignoreCase = true)) {
                    found = true
                }
            }
            if (!found) {
                Timber.i("SA_LOG -> desc members does not already contain: %s", affiliate.jid)
            }
            // Example: owners {self, focus, bob} with members {bob} adds self under the local
            // username, skips focus, and leaves bob unchanged. An owner not in contacts falls back
            // to its affiliate nick.
            if (!found && affiliate.jid.toString() != ConferenceRoom.focusJid) {
                if (affiliate.jid.toString() == JidHolder.getMyJid()) {
                    Timber.i("[CONF-CALL-LOG] Adding myself to the description members")
                    members.add(Pair(JidHolder.instance.jidUser, JidHolder.getMyJid()))
                    continue
                }
                val contact = conference.contactService.findContactByJid(affiliate.jid.toString())
                if (contact != null) {
                    Timber.i("[CONF-CALL-LOG] Found contact details for jid. Using name from contact entry")
                    members.add(Pair(contact.name, affiliate.jid.toString()))
                    continue
                }
                Timber.i("[CONF-CALL-LOG] Could not find contact details for jid. Using affiliate details")
                members.add(Pair(affiliate.nick.toString(), affiliate.jid.toString()))
            }
        }
        // "anyone" makes occupants' real JIDs visible to all members, as XEP-0045 room
        // configuration defines.
        form.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"))
        form.setAnswer("muc#roomconfig_roomdesc", conference.buildMembersJson(members))
        chat.sendConfigurationForm(form)

        // Invites go out only after the configuration is submitted. NotConnectedException stops
        // any remaining invites, but the participant list is still published.
        try {
            for (contact in contacts) {
                if (conference.accounts.isMPopEnabled()) {
                    for (jid in contact.jids) {
                        chat.invite(JidCreate.entityBareFromOrThrowUnchecked(jid), null)
                    }
                } else {
                    chat.invite(JidCreate.entityBareFromOrThrowUnchecked(contact.jid), null)
                }
                Timber.d("Invite sent to %s", contact.name)
            }
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
        }
        updateParticipants2()
    }

    override fun onRoomCreated(room: String) {
        // Sends FocusConferenceIq for the new room, as a set IQ to the "focus." component on the
        // configured XMPP host.
        val iq = FocusConferenceIq(room).apply { to = JidCreate.fromOrThrowUnchecked("focus.${AppConfig.getXmppHost()}"); type = IQ.Type.set }
        Timber.v("################## focusAgentTakeover >>> %s", iq.toXML())
        sendStanza(iq)
    }

    override fun sendStanza(stanza: Stanza) {
        // Does nothing when no connection is held; a NotConnectedException from Smack is logged
        // rather than thrown to callers.
        try {
            connectionHandler?.connection?.sendStanza(stanza)
        } catch (e: SmackException.NotConnectedException) {
            Timber.e("Signalling error: %s", e)
        }
    }

    /**
     * When a peer connects, the room's current mute state is reapplied and participants
     * republished; disconnects are ignored here.
     */
    override fun onPeerConnectionStatusChanged(connected: Boolean) {
        Timber.i("[CONF-CALL-LOG] PeerConnectionStatusUpdated. Connected?: %s", connected)
        if(connected) {
            Timber.i("[CONF-CALL-LOG] setMute and updateParticipants being called from peerConnectionStatusUpdated")
            activeConference!!.setMute(activeConference!!.isMuted())
            updateParticipants2()
        }
    }

    /**
     * Posts the sticky mute state, then rebuilds the ongoing notification (id 1) with a reopen
     * intent, a hang-up intent (ConferenceEvent) and a mute toggle. The toggle carries
     * ConferenceMuteEvent(muted), whose enabled flag is the current muted value: while muted,
     * tapping it sends enabled = true and setMute(false).
     */
    override fun onMuteChanged() {
        EventBus.getDefault().postSticky(MuteStateChangedEvent(activeConference!!.isMuted()))

        val conference = activeConference!!
        Timber.i("[NOT-MGR] showOngoingConferenceNotification")
        Timber.i("[NOTIFICATIONS] Showing ongoing conference notification. Filter level: " + NotificationHelper.getInterruptionFilterDescription(this))
        val name = conference.name
        val startTime = conference.startTime
        val muted = conference.isMuted()
        // The tap intent exists for every conference. EXTRA_OUTGOING_MODE is true for rooms
        // this user created.
        val intent = ConferenceCallActivity.ConferenceCallIntents.createReopenIntent(this, name, startTime, conference.participantsByJid, conference.useConfigForm)
        // A conference with no inviter opens in outgoing mode.
        intent.putExtra("EXTRA_OUTGOING_MODE", conference.inviter == null)
        NotificationHelper.showNotification(
                this,
                1,
                NotificationHelper.createOngoingCallNotification(
                        this,
                        name,
                        startTime,
                        muted,
                        intent,
                        EventBusReceiver.createEventIntent(this, ConferenceEvent()),
                        EventBusReceiver.createEventIntent(this, ConferenceMuteEvent(muted))
                )
        )
    }

    /**
     * Posts a sticky route event. When neither a wired headset nor the speakerphone is on, the
     * proximity wake lock is acquired if enabled. Otherwise it is released with the
     * wait-for-no-proximity flag.
     */
    override fun onAudioRouteChanged() {
        Timber.d("Audio route changed")
        val audioManager = callAudioRouter!!.audioManager
        Timber.v("KAI-BT -> callAudioRouter isSpeakerOn: " + audioManager.isSpeakerphoneOn)
        audioManager.isSpeakerphoneOn
        EventBus.getDefault().postSticky(AudioRouteChangedEvent())
        Timber.v("KAI-BT -> callAudioRouter isHeadsetOn")
        val routedAudioManager = callAudioRouter!!.audioManager
        if (!routedAudioManager.isWiredHeadsetOn && !routedAudioManager.isSpeakerphoneOn) {
            if (wakeLockHolder!!.enabled) wakeLockHolder!!.wakeLock.acquire()
        } else {
            if (wakeLockHolder!!.enabled) wakeLockHolder!!.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
    }

    /**
     * Runs after the room join completes. It tells the other mpop devices the call was answered,
     * enables proximity handling if supported and opens the call screen if it is not showing. It
     * builds the ongoing notification before starting this service in the foreground, then loads
     * sounds, takes focus, publishes participants and reapplies mute after a second. A
     * NullPointerException with no active conference falls back to onLeft.
     */
    override fun onJoinFinished() {
        try {
            if (mpopManager!!.isMPopEnabled()) {
                notifyOtherDevicesAnswered()
            }

            if (wakeLockHolder!!.proximitySupported) wakeLockHolder!!.enabled = true

            proximityController!!.startCall()
            if (wakeLockHolder!!.enabled) wakeLockHolder!!.wakeLock.acquire()
            if (!ConferenceCallActivity.isActive) {
                val name = activeConference!!.name
                val startTime = activeConference!!.startTime
                val participants = activeConference!!.participantsByJid
                val useConfigForm = activeConference!!.useConfigForm
                Timber.i("[CONF-CALL-LOG] startOutgoingCall")
                val intent = ConferenceCallActivity.ConferenceCallIntents.createStartIntentWithParticipants(this, name, startTime, participants, useConfigForm)
                intent.flags = 268730368
                intent.putExtra("EXTRA_OUTGOING_MODE", true)
                startActivity(intent)
            }
            // This must be assigned before startForegroundService below, since the resulting
            // onStartCommand reads it.
            ongoingNotification = NotificationHelper.createOngoingConferenceNotification(this, activeConference!!)
            NotificationHelper.cancelIncomingConferenceCallNotification(this)
            val applicationContext = SaltIMApplication.AppHelper.getInstance().applicationContext
            val serviceIntent = Intent(applicationContext, ConferenceManager::class.java)
            SaltIMApplication.AppHelper.getInstance().applicationContext.startForegroundService(serviceIntent)

            // One stream on the voice-call stream, so at most one join or leave sound plays at a
            // time, heard on the call audio path.
            soundPool = SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0)
            joinSoundId = soundPool!!.load(this, R.raw.join_conference_sound, 1)
            leaveSoundId = soundPool!!.load(this, R.raw.leave_conference_sound, 1)
            AudioHelper.requestAudioFocus(this)
            updateParticipants2()

            // Reapplies the stored choice one second after joining; the stored value is negated
            // back into the enabled flag, so muted = true becomes setMicrophoneState(false).
            Handler().postDelayed({ setMicrophoneState(!microphoneMuted) }, TimeUnit.SECONDS.toMillis(1))

        } catch (e: NullPointerException) {
            if (activeConference == null) {
                Timber.i("%s Joined() failed so we're calling left() to cleanup as the active conference is null", "[CONF-MGR]")
                onLeft()
            }
        }
    }

    /**
     * Tears down local call state. It cancels notifications, leaves the foreground, clears
     * activeConference unless leaving failed, releases the wake lock and resets the speaker and
     * proximity controller. It also unregisters the audio receiver, switches off the speaker and
     * wired flags, stops the bluetooth helper, removes stale sticky events and frees the sounds.
     */
    override fun onLeft() {
        Timber.d("lock manager off")
        NotificationHelper.cancelOngoingNotification()
        NotificationHelper.cancelIncomingConferenceCallNotification(this)
        stopForeground(true)
        if (activeConference != null && !activeConference!!.leaveFailed) {
            activeConference = null
        }
        if (wakeLockHolder!!.enabled) wakeLockHolder!!.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        speakerState!!.reset()
        proximityController!!.endCall()
        if (wakeLockHolder!!.enabled) wakeLockHolder!!.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        wakeLockHolder!!.enabled = false

        val audioRouter = callAudioRouter!!
        Timber.v("KAI-BT -> callAudioRouter deactivate()")
        try {
            // The receiver may not be registered, for example when no conference ever started;
            // that IllegalArgumentException is caught and logged.
            audioRouter.context.unregisterReceiver(audioRouter.audioReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.d("Tried to deregister a receiver that wasn't registered")
        }
        val audioManager = audioRouter.audioManager
        audioManager.isWiredHeadsetOn = false
        audioManager.isSpeakerphoneOn = false
        audioRouter.bluetoothHelper.stop()

        // Sticky events are removed so screens opened later do not show the finished call's mute,
        // route or participant state.
        EventBus.getDefault().removeStickyEvent(MuteStateChangedEvent::class.java)
        EventBus.getDefault().removeStickyEvent(AudioRouteChangedEvent::class.java)
        EventBus.getDefault().removeStickyEvent(UserChangeEvent::class.java)
        if (soundPool != null) soundPool!!.release()
        soundPool = null
    }

    /**
     * Invitations whose room address passes isPlainJid are ignored. Outside a call it builds the
     * conference, arms the 60-second ring and shows an incoming notification unless the inviter is
     * one of our mpop devices. During a call it declines with "Busy" and logs a missed call for
     * known contacts. The room list is always reloaded.
     */
    override fun invitationReceived(conn: XMPPConnection, room: MultiUserChat, inviterJid: EntityJid, reason: String?, password: String?, message: Message, invitation: MUCUser.Invite?) {
        Timber.i("Conference Invite received")
        val inviter = inviterJid.toString()
        if (RecipientResolver.isPlainJid(room.room.toString())) return
        if (!callState!!.isInCall()) {
            Timber.d("Invited to a room")
            activeConference = ConferenceRoom(connectionHandler!!.chatManager, room, SaltIMApplication.AppHelper.myJid, inviter, this).also{ Timber.d("Returned activeConference: %s", it.name) }
            if (activeConference != null) {
                // A name equal to this fixed marker is treated, per the log, as a room that does
                // not exist, and the conference is dropped without ringing.
                if (activeConference!!.name == "----") {
                    Timber.d("The conference name couldn't be found, it mustn't exist.")
                    activeConference = null
                } else {
                    // The timeout is armed even if the mpop check below clears the conference; the
                    // runnable checks isInConference when it fires, so it then does nothing.
                    handler.postDelayed(ringTimeoutRunnable, TimeUnit.SECONDS.toMillis(60)) //Ring for 60 seconds

                    val appVisible: Boolean

                    // Invitations from the user's own mpop devices ring silently here, with no
                    // incoming notification.
                    if(mpopManager!!.isMPopEnabled() && mpopManager!!.getMpopJids().contains(JidUtils.stripResource(inviter))) {
                        appVisible = false
                    }
                    else {
                        appVisible = true
                    }

                    if (appVisible) {
                        val conference = activeConference!!
                        // No notification is built when the app's notifications are disabled. The
                        // answered variant adds EXTRA_ALREADY_ANSWERED, and declining posts
                        // ConferenceDeclineEvent.
                        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                            Timber.i("[NOT-MGR] notifyIncomingConferenceCall")
                            Timber.i("[NOTIFICATIONS] Creating incoming conference call notification. Filter level: " + NotificationHelper.getInterruptionFilterDescription(this))
                            val contactName = conference.name
                            Timber.i("[CONF-CALL-LOG] createIncomingConference intent")
                            val intent = ConferenceCallActivity.ConferenceCallIntents.createStartIntent(this, contactName)
                            intent.putExtra("EXTRA_INCOMING_CONFERENCE_MODE", true)
                            Timber.i("[CONF-CALL-LOG] createIncomingConference intent")
                            val answeredIntent = ConferenceCallActivity.ConferenceCallIntents.createStartIntent(this, contactName)
                            answeredIntent.putExtra("EXTRA_INCOMING_CONFERENCE_MODE", true)
                            answeredIntent.putExtra("EXTRA_ALREADY_ANSWERED", true)
                            NotificationHelper.showIncomingCallNotification(
                                    this,
                                    7,
                                    intent,
                                    answeredIntent,
                                    EventBusReceiver.createEventIntent(this, ConferenceDeclineEvent()),
                                    getString(R.string.incoming_conference_call),
                                    contactName,
                                    R.drawable.ic_conference_call_icon
                            )
                        }
                    }

                    if(mpopManager!!.isMPopEnabled()) {
                        val myUsername = JidHolder.instance.jidUser

                        // The name is trimmed of characters up to and including the space before
                        // it is compared with the local username.
                        val conferenceJids = activeConference!!.name.trim { it <= ' ' }

                        //Our own room: the conference name is our username
                        if(myUsername == conferenceJids) {
                            activeConference = null
                        }
                    }
                }
            }
        } else {
            try {
                Timber.d("[CONF-CALL-LOG] Already in a room. Reject incoming call")
                // The decline goes out first; if it throws NotConnectedException the missed-call
                // log below is skipped entirely.
                connectionHandler!!.chatManager!!.decline(room.room, inviterJid.asEntityBareJid(), "Busy")

                val jid = JidUtils.stripResource(inviter)

                try {
                    // A room object with no listener is built only as a scope for the lookup. The
                    // missed call is logged with equal start and end times, the room's fetched
                    // members and an empty participant set.
                    ConferenceRoom(connectionHandler!!.chatManager, room, JidHolder.getMyJid(), inviter, null).apply {

                        val contact = this@ConferenceManager.contactManager?.findContactByJid(jid)

                        if(contact != null) {

                            var filename = room.room.toString()

                            if (filename.contains("@")) {
                                filename = filename.split("@").toTypedArray()[0]
                            }

                            callLogManager!!.recordConferenceCall(
                                System.currentTimeMillis(),
                                System.currentTimeMillis(),
                                contact,
                                filename,
                                ConferenceRoom.fetchMembers(connectionHandler!!.chatManager, room),
                                HashSet<String>(),
                                false
                            )

                            chatNotifier!!.createMissedCallNotification()
                        }
                        else {
                            Timber.e("Failed to load contact from inviter jid: %s", jid)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("Failed to load contact from inviter jid: $jid error: $e")
                }
            } catch (e: SmackException.NotConnectedException) {
                Timber.e("\$FILTER failed to send decline to incoming conference invite: $e")
            }
        }

        loadRoomList()
    }

    /**
     * Forces the earpiece, then, if already in a call, reopens the screen for the same room or
     * shows a toast and refuses. Otherwise it makes a new ConferenceRoom active and stamps its
     * start before join(true). A trimmed room name equal to the local username sets useConfigForm,
     * which cleanupRoom and the mpop log use.
     */
    fun joinRoom(invite: ConferenceInvite) {
        try {
            if (speakerState != null) {
                speakerState!!.isSpeakerOn = false
                proximityController?.setSpeakerOn(false)
            }
            if (callState!!.isInCall()) {
                // Compares the active room's chat address with the invite's room, so reopening the
                // same conference does not show the busy toast.
                if (isInConference() && activeConference?.chat?.room == invite.room) {
                    ConferenceCallActivity.ConferenceCallIntents.startConference(this, activeConference!!.name, activeConference!!.startTime, activeConference!!.participantsByJid, activeConference!!.useConfigForm)
                    return
                } else {
                    Toast.makeText(this, getString(R.string.already_on_call_join_conference), Toast.LENGTH_SHORT).show()
                    Timber.w("Can not join the conference, already on a call")
                    return
                }
            }

            ConferenceRoom(connectionHandler!!.chatManager, invite, SaltIMApplication.AppHelper.myJid, this).apply {
                activeConference = this
                startTime = DateTime().millis

                val username = JidHolder.instance.jidUser

                var jid = activeConference!!.name

                jid = jid.trim { it <= ' ' }

                if(username == jid) {
                    activeConference!!.useConfigForm = true
                }

                activeConference!!.join(true)
            }
        } catch (e: SmackException) {
            Timber.e("Failed to join room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Failed to join room: %s", e)
        }
    }

    /**
     * The occupant's resource part is the participant key. A returning participant's leaving flag
     * is cleared, and the join sound plays at half volume, without looping, when "join_conference"
     * is enabled. Mute is then reapplied.
     */
    override fun joined(participant: String) {
        Timber.v("[CALL-LOG] Participant joined the conference: %s", participant)

        val username = JidUtils.getResourcePart(participant)

        val p = activeConference!!.getParticipant(username)

        if(p != null) {
            p.leaving = false
        }

        if (preferences!!.getBoolean("join_conference", false)) soundPool?.play(joinSoundId, 0.5f, 0.5f, 0, 0, 1f)

        Timber.i("[CONF-CALL-LOG] calling setMicrophoneState from joined")

        setMicrophoneState(!microphoneMuted)
    }

    /**
     * If the focus occupant leaves, the call cannot go on, so ConferenceDestroyedEvent destroys
     * the room. Otherwise the peer stored under the full occupant string, the key set on INITIATE,
     * is disposed, the leave sound may play and participants are republished. With no conference,
     * onLeft runs.
     */
    override fun left(participant: String) {
        val resourcePart = JidUtils.getResourcePart(participant)
        Timber.i("%s left the room", resourcePart)
        if (resourcePart == "focus" && activeConference != null) {
            Timber.i("%sFocus has left the conference. Ending the call as it cannot continue", "[CONF-MGR]")
            Timber.d("[CONF-CALL-LOG] Conference Call was destroyed")
            AudioHelper.abandonAudioFocus2(this)
            EventBus.getDefault().post(ConferenceDestroyedEvent())
        } else {
            if(activeConference == null) {
                Timber.i("%sactiveConference is null so calling left() from left(participant)", "[CONF-MGR]")
                onLeft()
            } else {
                Timber.i("%sRemoving peer and notifying if sound enabled", "[CONF-MGR]")
                val peers = activeConference!!.peers
                if (peers.containsKey(participant)) {
                    peers.remove(participant)!!.dispose()
                }
                if (preferences!!.getBoolean("leave_conference", false)) soundPool?.play(leaveSoundId, 0.5f, 0.5f, 0, 0, 1f)
                updateParticipants2()
            }
        }
    }

    /**
     * Posts the JID-keyed participant map as a sticky UserChangeEvent so late subscribers get the
     * current roster; it posts nothing when no conference is active.
     */
    fun updateParticipants2() {
        if (isInConference()) {
            Timber.i("[CONF-CALL-LOG] updateParticipants() isInConference is true so sending user change event")
            EventBus.getDefault().postSticky(UserChangeEvent(activeConference!!.participantsByJid))
        } else Timber.i("[CONF-CALL-LOG] updateParticipants() isInConference is false")
    }

    /**
     * Copies the IQ contents under that list's lock, then walks each RTP description's SSRC
     * sources. It skips "jvb" owners and non-remote ones, and sets each remaining participant's
     * connected flag, also clearing joined when disconnected. Participants are republished after
     * each source. The participant must already exist in the room, or the !! throws.
     */
    fun syncParticipants(iq: JingleIq, connected: Boolean) {
        // this will look through the jingle IQ and sync up any participants that are in the XMPP room
        val copy = synchronized(iq.contents) { ArrayList<JingleContent>(iq.contents) }
        for (content in copy) {
            val description = content.getFirstChildElement(RtpDescription::class.java) as? RtpDescription ?: continue
            val sourceList = description.getExtensions(SsrcSource::class.java)
            for (source in sourceList) {
                val sourceInfo = source.getFirstChildElement(SsrcInfo::class.java)
                if (sourceInfo != null) {
                    val owner = sourceInfo.getAttribute("owner")
                    if (owner == "jvb") continue
                    val conferenceId = JidUtils.getResourcePart(owner)
                    if (!RemoteParticipantFilter.isRemoteParticipant(owner)) continue

                    if (isInConference()) activeConference!!.getParticipant(conferenceId)!!.connected = connected

                    if (!connected) {
                        Timber.d("%s is not connected, and is being removed.", conferenceId)
                        if (isInConference()) activeConference!!.participantsByJid.get(conferenceId)!!.joined = false
                    }

                    updateParticipants2()
                }
            }
        }

        // Logs one summary entry per participant, e.g. "[Ann c:true, m:true], [Bo c:false,
        // m:false]".
        if(isInConference()) {
            var output = ""

            for(p in activeConference!!.participantsByJid.values) {
                if(output.isNotEmpty()) {
                    output += ", "
                }
                output += "[${p.name} c:${p.connected}, m:${p.joined}]"
            }

            Timber.d("PARTICIPANTS -> %s", output)
        }
    }

    /**
     * Created once per service so connectionClosed removes exactly the instances that
     * authenticated added.
     */
    private val mucFilter: MucFilter = MucFilter()
    private val presenceFilter: PresenceFilter = PresenceFilter()
    private val mucListener: MucListener = MucListener(this)
    private val presenceListener: PresenceListener = PresenceListener(this)

    /**
     * Runs only with mpop enabled and a nonzero startTime. Each mpop JID gets a chat message
     * carrying a CallLogUpdateElement. Invited users are the description member JIDs deduplicated
     * in first-seen order, participants are the keys of participantsByJid, and initiator mirrors
     * useConfigForm.
     */
    private fun sendCallLog(roomName: String, contact: Contact?) {

        if(mpopManager!!.isMPopEnabled() && this@ConferenceManager.activeConference!!.startTime != 0L) {
            val useConfigForm = this@ConferenceManager.activeConference!!.useConfigForm

            val startTime = this@ConferenceManager.activeConference!!.startTime
            val endTime = DateTime().millis

            val descriptionMembers = this@ConferenceManager.activeConference!!.participants
            val participantJids = this@ConferenceManager.activeConference!!.participantsByJid.keys

            val mpopJids = mpopSender!!.getMpopJids()
            if (mpopJids.isNotEmpty()) {
                Timber.i("Sending conference call log update to my mpop jids")
                val memberJids = LinkedHashSet<String>()
                for (pair in descriptionMembers) {
                    memberJids.add(pair.second)
                }
                for (mpopJid in mpopJids) {
                    val message = Message(JidCreate.fromOrThrowUnchecked(mpopJid), Message.Type.chat)
                    message.addExtension(
                            CallLogUpdateElement(
                                    callId = roomName,
                                    initiator = useConfigForm,
                                    startTime = Date(startTime),
                                    endTime = Date(endTime),
                                    conference = true,
                                    jid = contact?.jid,
                                    invitedUsers = memberJids,
                                    participants = participantJids
                            )
                    )
                    mpopSender!!.sendStanza(message)
                }
            }
        }
    }

    private fun notifyOtherDevicesAnswered() {
        for(mpopJid in mpopManager!!.getMpopJids()) {
            var callId = this@ConferenceManager.activeConference!!.chat.room.toString()
            if (callId.contains("@")) {
                callId = callId.split("@").toTypedArray()[0]
            }
            mpopSender!!.sendCallCancelNotification(
                    mpopJid,
                    ConversationType.CONFERENCE_CALL,
                    callId,
                    BroadcastCancelReason.OTHER_DEVICE_ANSWERED
            )
        }
    }

    /*============Event Bus End============*/

    object RemoteParticipantFilter {
        /**
         * Takes the local part of the JID's resource, lowercased, and compares it with our own JID
         * with "@" replaced by "_at_", also lowercased. It rejects the focus occupant, ourselves
         * and empty names. Example: for own JID "me@host" the key is "me_at_host", so a resource
         * whose local part lowercases to that is not remote.
         */
        @JvmStatic
        fun isRemoteParticipant(jid: String?): Boolean {
            val resource = JidUtils.getResourcePart(jid)
            val user = JidUtils.getLocalPart(resource).lowercase(Locale.getDefault())
            val toXmppjid = JidHolder.getMyJid().replace("@", "_at_").lowercase(Locale.getDefault())
            return resource != "focus" && user != toXmppjid && user.isNotEmpty()
        }
    }
}
