/*
 * Drives the calls tab of a signed-in account under Robolectric: one outgoing call is written
 * straight to the call log, and two peer clients ring three calls over mingle stanzas and hang
 * them up. The test then checks the badge and the notification, the grouped rows of the all and
 * missed pages, the detail screen of one contact, and burning the log. The private rows helper
 * reads the names on the visible page. It throws while no single page is resumed or its rows
 * aren't bound, so every read of it sits inside runCatching within an until poll.
 */
package com.fenvotor.saltim.calls

import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.calls.adapter.CallListAdapter
import app.calls.signaling.MingleExtension
import app.calls.ui.CallTypeFragment
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.settings.Screens
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import com.fenvotor.saltim.ui.main.MainActivity
import com.google.android.material.shape.MaterialShapeDrawable
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The calls tab lists the call log (all / missed, grouped per contact), opens a call's details and burns the log. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {

    /** The rows (name as shown) of the page of the calls tab on screen. */
    private fun rows(main: MainActivity): List<String> {
        // single throws unless exactly one CallTypeFragment is resumed, and the callers retry on
        // that failure.
        val list = main.callsFragment!!.childFragmentManager.fragments.filterIsInstance<CallTypeFragment>()
            .single { it.isResumed }.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Laying the list out at a fixed size binds its view holders; a position with no bound
        // holder makes the cast below throw.
        list.layout(0, 0, 1080, 2000)
        // Names come as the row shows them, e.g. "Bob Logged (3)" for a contact with three logged
        // calls.
        return (0 until list.adapter!!.itemCount).map { i ->
            (list.findViewHolderForAdapterPosition(i) as CallListAdapter.CallViewHolder).name.text.toString()
        }
    }

    @Test
    fun missedAndAnsweredCallsListPerContactOpenTheirDetailsAndBurn() {
        // Both peers must be in Ann's roster before any call is rung or logged, hence the wait
        // right after sign-in.
        val bob = SignedIn.peer("Bob Logged")
        val cy = SignedIn.peer("Cy Logged")
        val me = SignedIn.signIn("Ann Logging")
        until("the peers in the roster") {
            DatabaseManager.getContactDao().loadAll().map { it.jid }.containsAll(listOf(bob.account.jid, cy.account.jid))
        }
        val main = SignedIn.next!!.get() as MainActivity
        // The full JID of Ann's connection, resource included; the peers address their mingle
        // stanzas to this device.
        val myDevice = app.stanzaSender!!.connection!!.user.toString()

        // a call Ann made to Bob that lasted 65 s, logged as the call's hang-up logs it
        val calls = app.getCallManager()!!.peerConnectionHelper
        // The call is logged directly through the call handler. A callTime 65,000 ms before now is
        // what the details screen later shows as 1m 5s.
        calls.peerHandlerService.addCallLog(calls.CallPeer(bob.account.jid, null, false, "out-1").apply {
            callTime = System.currentTimeMillis() - 65_000 }, false, false)
        // calls Ann did not answer: the caller hangs up while her device rings (two from Bob, one from Cy)
        for ((peer, id) in listOf(bob to "m-1", bob to "m-2", cy to "m-3")) {
            peer.connection.sendStanza(MingleExtension.create(myDevice, id, null, MingleExtension.MingleAction.INITIATE, "", HashMap()))
            // Waiting for the call to become current before TERMINATE keeps each call ending while
            // it rings.
            until("$id rings") { calls.currentPeer?.callId == id }
            peer.connection.sendStanza(MingleExtension.create(myDevice, id, null, MingleExtension.MingleAction.TERMINATE, "TERMINATED", HashMap()))
            // Waiting for the handler to hold no peers afterwards keeps the three calls one after
            // another.
            until("$id ended") { calls.currentPeer == null && calls.peers.isEmpty() }
        }
        // One outgoing call plus three missed calls gives four records in the call DAO.
        until("four calls logged") { DatabaseManager.getCallDao().loadAll().size == 4 }
        // The badge counts only the three missed calls (m-1 and m-2 from Bob, m-3 from Cy), not
        // the logged outgoing out-1.
        until("the calls tab's badge") { main.bottomNavigationView.getBadge(R.id.recents_tab)?.number == 3 }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification with id 2 is posted by now; the null check after the tab is shown proves
        // that viewing removes it.
        assertNotNull(notifications.getNotification(2))

        // showing the calls tab marks its calls viewed: the badge and the missed call notification go, also when the screen resumes
        main.bottomNavigationView.selectedItemId = R.id.recents_tab
        // Pausing and resuming runs the resume path too, and idling the main looper then runs
        // whatever work both steps posted.
        SignedIn.next!!.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The badge stays attached but hidden: a null badge would make this assertion fail, since
        // null is not false.
        assertEquals(false, main.bottomNavigationView.getBadge(R.id.recents_tab)?.isVisible)
        assertNull(notifications.getNotification(2))
        // Bob's three calls (out-1, m-1, m-2) fold into one row with the count in brackets; Cy's
        // single call shows no count.
        until("the all page") { runCatching { rows(main) }.getOrNull() == listOf("Cy Logged", "Bob Logged (3)") }
        // the page tabs' white labels read on the tab bar
        main.callsFragment!!.callTabs.let { assertTrue(ColorUtils.calculateContrast(it.tabTextColors!!.defaultColor,
            (it.background as MaterialShapeDrawable).fillColor!!.defaultColor) >= 4.5) }
        // Tab 1 is the missed page: Bob's outgoing call drops out, so his count falls from 3 to 2.
        main.callsFragment!!.callTabs.getTabAt(1)!!.select()
        until("the missed page") { runCatching { rows(main) }.getOrNull() == listOf("Cy Logged", "Bob Logged (2)") }

        // Bob's row opens the details of his latest call, with every call Ann had with him
        main.callsFragment!!.callTabs.getTabAt(0)!!.select()
        // Only the row count is awaited here, the names having been checked above.
        until("the all page again") { runCatching { rows(main) }.getOrNull()?.size == 2 }
        val list = main.callsFragment!!.childFragmentManager.fragments.filterIsInstance<CallTypeFragment>().single { it.isResumed }
            .view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Position 1 is Bob's row, since the all page lists Cy first.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // nextStartedActivity holds the intent the click started; setup runs the detail screen
        // through to resumed.
        val details = Robolectric.buildActivity(CallDetailActivity::class.java, intent).setup().get()
        assertTrue("the title reads on its bar", Screens.titleContrast(details) >= 4.5)
        assertEquals("Bob Logged", details.findViewById<TextView>(R.id.call_title).text.toString())
        // Bob's latest call is m-2, a missed one, so the heading starts with the missed call text.
        assertTrue(details.findViewById<TextView>(R.id.call_details_title).text.startsWith(app.getString(R.string.missed_call)))
        val history = details.findViewById<RecyclerView>(R.id.call_recycler).apply { layout(0, 0, 1080, 2000) }
        val lines = (0 until history.adapter!!.itemCount).map {
            history.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.name_text).text.toString()
        }
        // Three history lines, one for each call with Bob: out-1, m-1 and m-2.
        assertEquals(3, lines.size)
        // The outgoing line ends with the 65 s duration written as 1m 5s; the list itself is the
        // failure message.
        assertTrue(lines.toString(), lines.any { it.startsWith(app.getString(R.string.outgoing_call)) && it.endsWith("1m 5s") })

        // burning the call log empties both pages
        shadowOf(main).clickMenuItem(R.id.burn_item)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The log counts as burnt only when the DAO and the shown all page are both empty.
        until("the log burnt") { DatabaseManager.getCallDao().loadAll().isEmpty() && runCatching { rows(main) }.getOrNull() == listOf<String>() }
        main.callsFragment!!.callTabs.getTabAt(1)!!.select()
        until("the missed page empty") { runCatching { rows(main) }.getOrNull() == listOf<String>() }
        // The peers' connections are closed so they do not outlive the test.
        bob.connection.disconnect(); cy.connection.disconnect()
    }


    companion object {
        /**
         * Starts the servers once for the class, before any test signs in.
         */
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
