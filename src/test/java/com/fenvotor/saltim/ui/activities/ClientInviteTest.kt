/*
 * Robolectric tests that drive the invite screen the way a user reaches it, then check the server,
 * the database, toasts and the notification. openInvites starts the package's launcher activity,
 * follows it to MainActivity, switches to the contacts tab and clicks its fab to get the invite
 * activity's intent. send and list act on that activity. SignedIn.until polls each condition named
 * by its label, so every check waits for the background work it depends on.
 */
package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.preference.PreferenceManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ContactsFragment
import app.contacts.InviteFragment
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Invites, opened by the users tab's invite button: an e-mail address is invited on the
 * server and listed as pending, a malformed address is refused; an invitation received is accepted
 * from the same list and its sender becomes a contact; its arrival raises a notification.
 */
@RunWith(RobolectricTestRunner::class)
class ClientInviteTest {

    @Test
    fun anInvitationSentIsRecordedAndListedAsPending() {
        SignedIn.signIn("Ann Example")
        val page = openInvites()
        send(page, "dora at example")
        assertEquals(page.getString(R.string.invite_address_invalid), ShadowToast.getTextOfLatestToast())
        // A refused address must not reach the server: it has no invitation key there.
        assertNull(SignedIn.servers().invitationKey("dora at example"))

        send(page, "dora@example.com")
        // The server's record comes first; the pending row is only looked for after it exists.
        SignedIn.until("the server's invitation") { SignedIn.servers().invitationKey("dora@example.com") != null }
        SignedIn.until("the pending invite") { list(page).adapter!!.itemCount == 1 }
        assertEquals(page.getString(R.string.invite_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun acceptingAnInvitationReceivedAddsItsSender() {
        val server = SignedIn.servers()
        val bob = server.enroll("Bob Peer")
        // Signing in with Bob's personal invite to this address is what makes the invitation
        // arrive.
        SignedIn.signIn("ann@example.com", server.personalInvite(bob.jid, "ann@example.com"))
        // The DAO's count is a Long, hence 1L rather than 1.
        SignedIn.until("the invitation received") { DatabaseManager.getInvitesDao().count() == 1L }
        // its notification opens the invites screen
        val raised = shadowOf(SignedIn.app.getSystemService(NotificationManager::class.java)).getNotification(4)
        assertEquals(SignedIn.app.getString(R.string.invitation_to_collaborate), raised.extras.getString(Notification.EXTRA_TITLE))
        // The notification's PendingIntent is resolved through its shadow; the last saved intent
        // names the activity a tap would open.
        assertEquals(ClientInviteActivity::class.java.name, shadowOf(raised.contentIntent).savedIntents.last().component!!.className)
        val page = openInvites()
        val rows = list(page)
        SignedIn.until("the pending invite") { rows.adapter!!.itemCount == 1 }
        // findViewHolderForAdapterPosition finds only laid-out rows, so the list is measured and
        // laid out at 1000 by 1000 before row 0 is looked up.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.positive_button).performClick()
        SignedIn.until("Bob as a contact") { SignedIn.app.contactRepository.findContactByJid(bob.jid) != null }
        // Answering the invite takes its row out of the list, leaving 0 items.
        SignedIn.until("the invite answered") { rows.adapter!!.itemCount == 0 }
    }

    private fun send(page: Activity, address: String) {
        // single() fails unless exactly one fragment is attached, and that fragment must be the
        // InviteFragment.
        val fragment = (page as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.single() as InviteFragment
        fragment.addressText.setText(address)
        page.findViewById<View>(R.id.invite_button).performClick()
        SignedIn.until("the send") { true }
    }

    private fun list(page: Activity) = page.findViewById<RecyclerView>(R.id.invite_list)

    /** The users tab's button, shown when the server lets this user invite. */
    private fun openInvites(): Activity {
        val launch = SignedIn.app.packageManager.getLaunchIntentForPackage(SignedIn.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // The launcher's next started activity is the intent MainActivity is built from, so
        // sign-in routing decides the path.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup().get()
        main.bottomNavigationView.selectedItemId = R.id.contacts_tab
        SignedIn.until("the contacts tab") { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ContactsFragment }
        // CAN_INVITE must already be true before the fab is clicked; a missing key reads as false.
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("CAN_INVITE", false))
        main.fab.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertNotNull(intent)
        return Robolectric.buildActivity(ClientInviteActivity::class.java, intent).setup().get()
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
