package com.fenvotor.saltim.calls

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.chat.broadcast.ConferenceParticipantAdapter
import app.chat.broadcast.SelectableContactAdapter
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.ConferenceInviteSelectorActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.fenvotor.saltim.ui.main.MainActivity
import com.google.gson.JsonPrimitive
import fenvotor.com.saltim.R
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.parts.Resourcepart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A conference call from the calls tab with two contacts who accept the room invitation with their own clients
 * (native graphics: the screen is laid out at the sizes its texts really take). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConferenceCallTest {

    /** A member's client: keeps the room it is invited to; accepting joins it under its own JID as nickname, as the app does. */
    private class Member(val peer: SignedIn.Peer) {
        @Volatile var invited: MultiUserChat? = null
        init {
            MultiUserChatManager.getInstanceFor(peer.connection).addInvitationListener { _, chat, _, _, _, _, _ -> invited = chat }
        }
        fun accept() = invited!!.join(Resourcepart.from(peer.account.jid))
    }

    private fun <T : Activity> open(intent: Intent?): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<T>, intent).setup()
    }

    /** Signs in, waits for [members] in the roster and ticks them in the calls tab's contact picker. */
    private fun pick(members: List<String>, others: List<String> = emptyList()): ContactSelectorActivity {
        SignedIn.signIn("Ann Host")
        until("all in the roster") { DatabaseManager.getContactDao().loadAll().map { it.jid }.containsAll(members + others) }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT)
        val main = SignedIn.next!!.get() as MainActivity
        main.bottomNavigationView.selectedItemId = R.id.recents_tab
        main.findViewById<View>(R.id.fab).performClick()
        val picker = open<ContactSelectorActivity>(shadowOf(main).nextStartedActivity).get()
        val list = picker.contactSelectorFragment.view as RecyclerView
        for (i in 0 until list.adapter!!.itemCount) {
            until("row $i") { list.layout(0, 0, 1080, 3000); list.scrollToPosition(i); list.findViewHolderForAdapterPosition(i) != null }
            val row = list.findViewHolderForAdapterPosition(i) as SelectableContactAdapter.SelectableContactViewHolder
            if (row.contact.jid in members) row.contactLayout.performClick()
        }
        return picker
    }

    @Test
    fun aContactWithoutConferenceCallsIsNotAddedToTheCall() {
        val peers = listOf(SignedIn.peer("Bob Member"), SignedIn.peer("Cid Member"))
        val picker = pick(peers.map { it.account.jid })
        assertEquals(1, picker.selectionManager.getSelectedContacts().size)
        assertEquals("Cid Member " + app.getString(R.string.does_not_support_conf_calls_short), ShadowToast.getTextOfLatestToast())
        peers.forEach { it.connection.disconnect() }
    }

    @Test
    fun aConferenceFromTheCallsTabInvitesBothAndShowsThemJoined() {
        // The portal offers conference calls to its users (an admin setting the stand-in's default leaves out).
        SignedIn.servers().coreCapabilities.add("conference_calls")
        try {
            val bob = Member(SignedIn.peer("Bob Member"))
            val cid = Member(SignedIn.peer("Cid Member"))
            val dee = Member(SignedIn.peer("Dee Later"))
            val members = listOf(bob, cid).map { it.peer.account.jid }
            pick(members, listOf(dee.peer.account.jid)).findViewById<View>(R.id.group_call_layout).performClick()

            var intent: Intent? = null
            until("the conference screen", 30) { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == ConferenceCallActivity::class.java.name }
            val controller = open<ConferenceCallActivity>(intent)
            val screen = controller.get()
            until("both invited", 30) { bob.invited != null && cid.invited != null }
            val room = app.conferenceManager!!.activeConference!!
            assertEquals(room.chat.room, bob.invited!!.room)
            bob.accept(); cid.accept()
            // the server's focus (stubs/prosody/mod_saltim_focus.lua) took over the room: it is in it and tells of each member's source
            until("the room sees both", 30) { room.isConferenceStarted && room.chat.occupantsCount == 4 }
            val status = screen.findViewById<TextView>(R.id.call_status)
            val list = screen.findViewById<RecyclerView>(R.id.conference_participants_list)
            val details = screen.findViewById<View>(R.id.call_details)
            fun connected() = (list.adapter as ConferenceParticipantAdapter).participants.filter { it.isConnected }.map { it.jid }.toSet()
            until("the call ongoing with both connected", 30) { status.text == app.getString(R.string.conference_status_ongoing) && connected() == members.toSet() }

            // Inviting more offers only contacts not in the call yet: Bob and Cid are not invited again.
            screen.findViewById<View>(R.id.invite_button).performClick()
            val more = open<ConferenceInviteSelectorActivity>(shadowOf(screen).nextStartedActivity).get()
            val offered = more.findViewById<ListView>(R.id.contact_list)
            assertEquals(null, (0 until offered.count).map { offered.getItemAtPosition(it) }.firstOrNull { it == "Bob Member" || it == "Cid Member" })
            offered.performItemClick(null, (0 until offered.count).first { offered.getItemAtPosition(it) == "Dee Later" }, 0)
            more.findViewById<View>(R.id.invite_button).performClick()
            until("Dee invited", 30) { dee.invited?.room == room.chat.room }

            // "Tap for info" and the call details open the participant list; back closes it before it leaves the screen.
            fun launcherOpened() = generateSequence { shadowOf(screen).nextStartedActivity }.any { it.component?.className == LauncherActivity::class.java.name }
            for (opener in listOf(R.id.tap_for_info, R.id.call_details)) {
                screen.findViewById<View>(opener).performClick()
                // the list shows under "Conference in progress" and above the buttons, its three rows one under another,
                // each name after its avatar in a colour that reads on the call's background
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                val rows = (0 until list.childCount).map { list.getChildAt(it) }
                assertTrue(status.isShown && list.top >= details.bottom && list.bottom <= screen.findViewById<View>(R.id.action_buttons).top)
                assertTrue(rows.size == 3 && rows.zipWithNext().all { (a, b) -> b.top >= a.bottom } && rows.last().bottom <= list.height)
                for (row in rows) row.findViewById<TextView>(R.id.participant_name).let {
                    assertTrue(it.left >= row.findViewById<View>(R.id.avatar).right &&
                        ColorUtils.calculateContrast(it.currentTextColor, app.getColor(R.color.primary)) >= 4.5)
                }
                screen.findViewById<View>(R.id.back_button).performClick()
                assertFalse(launcherOpened())
            }
            screen.findViewById<View>(R.id.back_button).performClick()
            assertTrue(launcherOpened())
            // The creator leaves (the dialog's other choice ends the room for everyone): the call is logged, the others stay.
            screen.findViewById<View>(R.id.end_button).let {
                assertTrue(it.isShown && it.width > 0 && it.height > 0 && it.top >= details.bottom)
                it.performClick()
            }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            until("left", 30) { app.conferenceManager!!.activeConference == null && bob.invited!!.occupantsCount == 3 }
            val call = DatabaseManager.getCallDao().loadAll().single()
            assertEquals(listOf(room.chat.room.localpart.toString(), true, false), listOf(call.call_id, call.conference, call.incoming))
            controller.pause().stop().destroy() // the screen finished itself; its static isActive is cleared on stop
            listOf(bob.peer, cid.peer, dee.peer).forEach { it.connection.disconnect() }
        } finally {
            SignedIn.servers().coreCapabilities.remove(JsonPrimitive("conference_calls"))
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
