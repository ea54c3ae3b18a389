/*
 * Exercises 1:1 calls end to end under Robolectric. Callee plays the contact's client on a peer
 * XMPP connection, answering mingle signalling with a WebRTC PeerConnection, while the tests drive
 * the app's screens as a user does. Outgoing calls go through call, which ticks the contact in the
 * calls tab's picker and opens the CallActivity the app starts. The incoming test has Callee ring
 * instead and opens the screen from the ringing notification. Each test waits on Callee.received
 * or the status text, checks the log or the layout, and disconnects the peer; the servers start
 * once per class.
 */
package com.fenvotor.saltim.calls

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.calls.signaling.MingleExtension
import app.calls.signaling.MingleExtension.MingleAction
import app.chat.broadcast.SelectableContactAdapter
import app.dialogs2.PermissionDialog
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.packet.Message
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.util.concurrent.CopyOnWriteArrayList

/** A 1:1 call from the calls tab to a contact who answers with their own client (mingle signalling, stand-in WebRTC). */
@RunWith(RobolectricTestRunner::class)
class CallTest {

    /** The contact's side: answers every INITIATE as a device does once its user accepts, calls with [ring] (answering the
     * app's OFFER), and records what it got. */
    private class Callee(val peer: SignedIn.Peer, val rejects: Boolean = false) : PeerConnection.Observer {
        /**
         * Every mingle action received, TRANSPORT_INFO included. It is written on Smack's listener
         * thread and read by the test thread, hence a copy-on-write list.
         */
        val received = CopyOnWriteArrayList<MingleAction>()
        /**
         * The video attribute of the last INITIATE; the video tests expect "1".
         */
        var video: String? = null
        /**
         * Created in the INITIATE branch when Callee answers, or in the OFFER branch when it rang;
         * the ANSWER and TRANSPORT_INFO branches and the sdp observer need it to exist already.
         */
        private var connection: PeerConnection? = null
        /**
         * caller and callId are set by an INITIATE or by ring; calling send before either has
         * happened throws UninitializedPropertyAccessException.
         */
        private lateinit var caller: String
        private lateinit var callId: String

        /**
         * Every stanza goes to the caller's device with the current call id and no extra
         * attributes.
         */
        fun send(action: MingleAction, body: String) =
            peer.connection.sendStanza(MingleExtension.create(caller, callId, null, action, body, HashMap()))

        /**
         * One observer serves both creating and setting descriptions; only a created description
         * is acted on, and failures are ignored.
         */
        private val sdp = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // A created description is applied locally, then sent by its type: OFFER after
                // createOffer in the INITIATE branch, ANSWER after createAnswer in the OFFER
                // branch.
                connection!!.setLocalDescription(this, sdp)
                send(if (sdp.type == SessionDescription.Type.OFFER) MingleAction.OFFER else MingleAction.ANSWER, sdp.description)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {}
        }

        init {
            // The filter passes only stanzas carrying a mingle extension, which the listener then
            // reads without a null check.
            peer.connection.addAsyncStanzaListener({ stanza ->
                val mingle = stanza.getExtension<MingleExtension>(MingleExtension.ELEMENT_NAME, MingleExtension.NAMESPACE)
                // The action is recorded before any reply is sent.
                received += mingle.action
                when (mingle.action) {
                    // For an outgoing call the exchange runs: the app sends INITIATE, Callee
                    // answers INITIATE_ACK then OFFER, the app sends ANSWER, and Callee answers
                    // ANSWER_ACK. So, leaving out TRANSPORT_INFO, Callee receives INITIATE then
                    // ANSWER.
                    MingleAction.INITIATE -> {
                        caller = stanza.from.toString(); callId = mingle.peerId; video = mingle.attributes["video"]
                        // A rejecting callee replies TERMINATE with REJECTED and sets up no
                        // connection.
                        if (rejects) return@addAsyncStanzaListener send(MingleAction.TERMINATE, "REJECTED")
                        send(MingleAction.INITIATE_ACK, "")
                        // With no ICE servers, only the candidates the factory finds locally are
                        // exchanged.
                        connection = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(listOf<PeerConnection.IceServer>(), this)
                        // The offer asks to receive audio.
                        connection!!.createOffer(sdp, MediaConstraints().apply {
                            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                        })
                    }
                    // For a call Callee started with ring, an OFFER from the app creates the
                    // connection; the answer built against it is sent by the observer.
                    MingleAction.OFFER -> {
                        connection = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(listOf<PeerConnection.IceServer>(), this)
                        connection!!.setRemoteDescription(sdp, SessionDescription(SessionDescription.Type.OFFER, mingle.message))
                        connection!!.createAnswer(sdp, MediaConstraints())
                    }
                    // The ack goes first, then the app's answer is applied to the offer made in
                    // the INITIATE branch.
                    MingleAction.ANSWER -> {
                        send(MingleAction.ANSWER_ACK, "")
                        connection!!.setRemoteDescription(sdp, SessionDescription(SessionDescription.Type.ANSWER, mingle.message))
                    }
                    // Candidates arrive as JSON with mid, mline and sdp keys, the same shape that
                    // onIceCandidate sends.
                    MingleAction.TRANSPORT_INFO -> JSONObject(mingle.message).let {
                        connection!!.addIceCandidate(IceCandidate(it.getString("mid"), it.getInt("mline"), it.getString("sdp")))
                    }
                    else -> Unit
                }
            }, StanzaExtensionFilter(MingleExtension.ELEMENT_NAME, MingleExtension.NAMESPACE))
        }

        fun ring(device: String) {
            // Starts an incoming call to the given full JID with the fixed id in-1; the app's
            // replies then reach the listener above.
            caller = device; callId = "in-1"
            send(MingleAction.INITIATE, "")
        }

        /**
         * Each local candidate goes to the app as a TRANSPORT_INFO message whose body is that
         * JSON.
         */
        override fun onIceCandidate(candidate: IceCandidate) =
            send(MingleAction.TRANSPORT_INFO, JSONObject().put("mid", candidate.sdpMid).put("mline", candidate.sdpMLineIndex)
                .put("sdp", candidate.sdp).toString())
        /**
         * The connection's other callbacks are not needed by the tests and do nothing.
         */
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
    }

    /**
     * Builds whichever activity the intent names and runs it through setup. T is unchecked, so the
     * caller must name the matching class.
     */
    private fun <T : Activity> open(intent: Intent?): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<T>, intent).setup()
    }

    /** Taps a button of the call screen as a user does: shown, with a size, below the caller's details. */
    private fun tap(screen: Activity, id: Int) = screen.findViewById<View>(id).let {
        // Idling first applies pending work, so the checks see where the button finally sits and
        // how big it is.
        shadowOf(Looper.getMainLooper()).idle()
        // The resource entry name makes a failure name the button. A top at or below the bottom of
        // call_details means the button does not overlap the caller's details.
        assertTrue(app.resources.getResourceEntryName(id), it.isShown && it.width > 0 && it.height > 0
            && it.top >= screen.findViewById<View>(R.id.call_details).bottom)
        it.performClick()
    }

    /** Signs Ann in and calls [bob] from the calls tab's picker, as a user does; returns the call screen the app opens. */
    private fun call(bob: Callee): ActivityController<CallActivity> {
        SignedIn.signIn("Ann Caller")
        until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.peer.account.jid } }
        // Granting these first lets the call start without the PermissionDialog that the last test
        // runs into.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT)

        val main = SignedIn.next!!.get() as MainActivity
        main.bottomNavigationView.selectedItemId = R.id.recents_tab
        // The calls tab's fab opens the contact picker, built below from the intent it started.
        main.findViewById<View>(R.id.fab).performClick()
        val picker = open<ContactSelectorActivity>(shadowOf(main).nextStartedActivity).get()
        val list = picker.contactSelectorFragment.view as RecyclerView
        // Each row is scrolled to and laid out until its holder is bound. first returns Bob's
        // position and throws NoSuchElementException if no row is his.
        val row = (0 until list.adapter!!.itemCount).first { i ->
            until("row $i") { list.layout(0, 0, 1080, 3000); list.scrollToPosition(i); list.findViewHolderForAdapterPosition(i) != null }
            (list.findViewHolderForAdapterPosition(i) as SelectableContactAdapter.SelectableContactViewHolder).contact.jid == bob.peer.account.jid
        }
        (list.findViewHolderForAdapterPosition(row) as SelectableContactAdapter.SelectableContactViewHolder).contactLayout.performClick()
        // With Bob ticked, the single-call button starts the call.
        picker.findViewById<View>(R.id.single_call_button).performClick()

        var intent: Intent? = null
        // Each nextStartedActivity call takes one intent off the queue, so any intents started
        // before the call screen are dropped while polling.
        until("the call screen") { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == CallActivity::class.java.name }
        // The returned controller has already run setup.
        return open(intent)
    }

    @Test
    fun aCallFromTheCallsTabConnectsAndHangingUpLogsIt() {
        val bob = Callee(SignedIn.peer("Bob Callee"))
        val screen = call(bob)
        // with MPOP the call log goes to the account's other devices: no copy comes back to this one
        val copies = CopyOnWriteArrayList<Any>()
        // Collects every calllogupdate stanza that reaches Ann's own connection during the call.
        app.stanzaSender!!.connection!!.addAsyncStanzaListener({ copies += it }, StanzaExtensionFilter("calllogupdate", "urn:xmpp:saltim:calllogupdate"))
        val status = screen.get().findViewById<TextView>(R.id.call_status)
        // The call counts as connected once the status shows the ongoing text.
        until("connected", 30) { status.text == app.getString(R.string.call_status_ongoing) }
        // This is the outgoing exchange traced in Callee's INITIATE branch, with TRANSPORT_INFO
        // left out.
        assertEquals(listOf(MingleAction.INITIATE, MingleAction.ANSWER), bob.received.filter { it != MingleAction.TRANSPORT_INFO })

        tap(screen.get(), R.id.end_button)
        until("Bob told the call ended") { MingleAction.TERMINATE in bob.received }
        until("the call in the log") { DatabaseManager.getCallDao().loadAll().isNotEmpty() }
        // A short wait for a copy; runCatching stops its timeout from failing the test, since the
        // count is asserted below.
        runCatching { until("a copy of the call log back", 3) { copies.isNotEmpty() } }
        val call = DatabaseManager.getCallDao().loadAll().single()
        // Comparing one list of four values prints all of them on a failure: Bob's JID, outgoing,
        // not missed, no copies.
        assertEquals(listOf(bob.peer.account.jid, false, false, 0), listOf(call.contact_jid, call.incoming, call.missed, copies.size))
        // Logging the call must leave Ann's connection authenticated.
        assertTrue("still connected", app.stanzaSender!!.connection!!.isAuthenticated)
        bob.peer.connection.disconnect()
    }

    @Test
    fun anIncomingCallIsAnsweredAndEndedOnItsScreen() {
        val bob = Callee(SignedIn.peer("Bob Ringing"))
        SignedIn.signIn("Ann Called")
        until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.peer.account.jid } }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT)
        // Bob rings Ann's full JID, resource included, so the INITIATE reaches this device.
        bob.ring(app.stanzaSender!!.connection!!.user.toString())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls until the notification with id 6 is posted; its full-screen intent leads to the
        // call screen.
        until("the call rings") { notifications.getNotification(6) != null }
        // savedIntent is the Intent wrapped by the PendingIntent, which open builds as a
        // CallActivity.
        val screen = open<CallActivity>(shadowOf(notifications.getNotification(6).fullScreenIntent).savedIntent).get()
        tap(screen, R.id.answer_button)
        val status = screen.findViewById<TextView>(R.id.call_status)
        until("connected", 30) { status.text == app.getString(R.string.call_status_ongoing) }
        tap(screen, R.id.end_button)
        until("Bob told the call ended") { MingleAction.TERMINATE in bob.received }
        bob.peer.connection.disconnect()
    }

    @Test
    fun aVideoCallFromTheContactScreenShowsBothCamerasAndItsButtons() {
        val bob = Callee(SignedIn.peer("Bob Video"))
        SignedIn.signIn("Ann Video")
        until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.peer.account.jid } }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
        // Together with the CAMERA grant, this makes the contact screen show its video button,
        // which is asserted shown before the click.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true) // a phone with a camera
        val main = SignedIn.next!!.get()
        // start records its intent on main, and open builds the contact screen from it.
        ContactInfoActivity.start(main, bob.peer.account.jid)
        val contact = open<ContactInfoActivity>(shadowOf(main).nextStartedActivity).get()
        shadowOf(Looper.getMainLooper()).idle()
        contact.findViewById<View>(R.id.video_button).let { assertTrue(it.isShown && it.width > 0); it.performClick() }
        var intent: Intent? = null
        until("the call screen") { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == CallActivity::class.java.name }
        val screen = open<CallActivity>(intent).get()
        until("connected", 30) { screen.findViewById<TextView>(R.id.call_status).text == app.getString(R.string.call_status_ongoing) }
        // The INITIATE Bob got carried the video attribute "1".
        assertEquals("1", bob.video)

        // Ann turns her camera off with the screen's Video button, Bob turns his on, she turns hers on again:
        // both videos show, with every call button below the caller's details
        fun video() = screen.findViewById<View>(R.id.video_button).let { assertTrue(it.isShown && it.width > 0); it.performClick() }
        video()
        // CAMERA reuses the caller and call id stored from Ann's INITIATE.
        bob.send(MingleAction.CAMERA, "ON")
        until("Bob's camera on") { screen.callService.isConnected }
        video()
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, both video views must be shown with a width.
        for (id in listOf(R.id.bottom_video_view, R.id.top_video_view)) screen.findViewById<View>(id).let { assertTrue(it.isShown && it.width > 0) }
        val buttons = screen.findViewById<android.view.ViewGroup>(R.id.action_buttons)
        assertTrue(buttons.top >= screen.findViewById<View>(R.id.call_details).bottom)
        // Every visible child of action_buttons must be shown with a size; a failure names it by
        // resource entry.
        for (b in (0 until buttons.childCount).map { buttons.getChildAt(it) }.filter { it.visibility == View.VISIBLE })
            assertTrue(app.resources.getResourceEntryName(b.id), b.isShown && b.width > 0 && b.height > 0)
        tap(screen, R.id.end_button)
        until("Bob told the call ended") { MingleAction.TERMINATE in bob.received }
        bob.peer.connection.disconnect()
    }

    @Test
    fun aCallThePeerRejectsEndsRejectedAndIsLogged() {
        // With rejects set, Callee answers the INITIATE with TERMINATE REJECTED.
        val bob = Callee(SignedIn.peer("Bob Rejecter"), rejects = true)
        val status = call(bob).get().findViewById<TextView>(R.id.call_status)
        until("rejected") { status.text == app.getString(R.string.call_status_contact_rejected) }
        until("the call in the log") { DatabaseManager.getCallDao().loadAll().isNotEmpty() }
        val call = DatabaseManager.getCallDao().loadAll().single()
        // The duration is compared as 0L because list equality uses boxed equals, so an Int 0
        // would not match a Long.
        assertEquals(listOf(bob.peer.account.jid, false, false, 0L), listOf(call.contact_jid, call.incoming, call.missed, call.duration))
        bob.peer.connection.disconnect()
    }

    @Test
    fun theChatsVideoButtonAsksForTheCallPermissionsThenCallsTheContact() {
        // rejects ends the call at once; the test only needs the INITIATE to reach Bob.
        val bob = Callee(SignedIn.peer("Bob Chat"), rejects = true)
        SignedIn.signIn("Ann Caller")
        until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.peer.account.jid } }
        // the chat as the contact screen's message button opens it
        val chat = open<SingleConversationActivity>(Intent(app, SingleConversationActivity::class.java).putExtra("EXTRA_JID", bob.peer.account.jid)).get()
        val toolbar = chat.findViewById<Toolbar>(R.id.toolbar_inner)
        // With the call permissions still missing, the menu action shows a PermissionDialog and
        // sends Bob nothing.
        toolbar.menu.performIdentifierAction(R.id.launch_video_call, 0)
        assertTrue(ShadowDialog.getLatestDialog() is PermissionDialog)
        assertTrue(bob.received.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT)
        // After the grant, the same action starts the call.
        toolbar.menu.performIdentifierAction(R.id.launch_video_call, 0)
        until("the call screen") { shadowOf(app).nextStartedActivity?.component?.className == CallActivity::class.java.name }
        until("Bob rung for a video call") { MingleAction.INITIATE in bob.received }
        // The chat's video action rings Bob with the video attribute "1".
        assertEquals("1", bob.video)
        bob.peer.connection.disconnect()
    }

    companion object {
        /**
         * Starts the servers once for the class, before any test signs in.
         */
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
