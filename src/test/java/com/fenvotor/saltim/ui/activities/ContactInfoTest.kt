package com.fenvotor.saltim.ui.activities

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.contacts.BaseContactFragment
import app.contacts.ContactsFragment
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A contact's screen, opened from the contacts list: it shows when the contact was last
 * active and the pictures shared with the contact (a tap opens them); an alias renames the contact,
 * muting for 8 hours stores that contact's mute until then, and the favourite button puts
 * the contact in the favourites tab; its message button opens the chat. A guest the user invited,
 * once accepted, can be revoked there.
 */
@RunWith(RobolectricTestRunner::class)
class ContactInfoTest {

    @Test
    fun theContactScreenSetsAnAliasMutesAndMarksAFavourite() {
        val server = SignedIn.servers()
        val bob = server.enroll("Bo Info")
        val carol = server.enroll("Cy Info")
        SignedIn.signIn("Ann Example")
        val contacts = DatabaseManager.getContactDao()
        SignedIn.until("the roster") { contacts.loadAll().map { it.jid }.containsAll(listOf(bob.jid, carol.jid)) }

        val main = SignedIn.openMain()
        main.bottomNavigationView.selectedItemId = R.id.contacts_tab
        SignedIn.until("the contacts tab") { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ContactsFragment }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContactsFragment
        SignedIn.until("the users page") { tab.pagerAdapter.getItem(0).view != null }
        // A picture Cy sent earlier: the screen's shared media.
        val picture = com.fenvotor.saltim.db.Attachment().apply { mime = "image/jpeg"; display_name = "cat.jpg"; url = "https://127.0.0.1/cat" }
        DatabaseManager.getAttachmentDao().insert(picture)
        DatabaseManager.getMessageDao().insert(com.fenvotor.saltim.db.Message2().apply {
            related_jid = carol.jid; body = ""; outgoing = false; attachment_id = picture.id; packet_id = "cat-1"
            composed_time = java.util.Date(); created_time = java.util.Date()
        })
        (tab.pagerAdapter.getItem(0) as BaseContactFragment).onContactClick(contacts.loadAll().first { it.jid == carol.jid })
        val screen = Robolectric.buildActivity(ContactInfoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Cy Info", screen.findViewById<TextView>(R.id.contact_name).text.toString())
        // Last active, asked of the portal in this first signed-in session (GET .../last_active_get?jid=): Cy's device was seen moments ago.
        SignedIn.until("the last active time") { screen.findViewById<TextView>(R.id.contact_status).text.toString() == "Last active: Just now" }
        val media = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.mediaFeedRecycler)
        SignedIn.until("the shared media") { media.adapter?.itemCount == 1 }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // the picture shows at a size a user sees (at least 48dp high), and a tap opens it
        media.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imagePreview).apply {
            assertTrue(isShown && height >= 48 * resources.displayMetrics.density) }.performClick()
        val flow = shadowOf(screen).nextStartedActivity
        assertEquals(MediaFeedFlowActivity::class.java.name, flow.component!!.className)
        Robolectric.buildActivity(MediaFeedFlowActivity::class.java, flow).setup().get().finish()

        // An empty alias is refused with the screen's own message; a name is stored and shown.
        fun alias(name: String) {
            screen.findViewById<View>(R.id.editButton).apply { assertShown(this) }.performClick()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            findEdit(dialog.window!!.decorView)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            SignedIn.until("the dialog") { true }
        }
        alias("")
        assertEquals(screen.getString(R.string.havent_entered_name), ShadowToast.getTextOfLatestToast())
        alias("Caz")
        assertEquals("Caz", contacts.loadAll().first { it.jid == carol.jid }.name)
        assertEquals("Caz", screen.findViewById<TextView>(R.id.contact_name).text.toString())

        // Muted for 8 hours (what the app's message notifications check for this contact).
        screen.findViewById<View>(R.id.mute_layout).apply { assertShown(this) }.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mute_eight_hours).performClick()
        SignedIn.until("the mute") { screen.findViewById<TextView>(R.id.mute_duration_title).text.isNotEmpty() }
        assertEquals(screen.resources.getStringArray(R.array.mute_chat_settings_names)[1], screen.findViewById<TextView>(R.id.mute_duration_title).text.toString())
        assertTrue(screen.muteService.getMuteStatus(carol.jid)!!.shouldMute())
        assertNull(screen.muteService.getMuteStatus(bob.jid))

        shadowOf(screen).clickMenuItem(R.id.favourite)
        assertTrue(contacts.loadAll().first { it.jid == carol.jid }.favourite)
        // Its message button opens the chat with the contact.
        screen.findViewById<View>(R.id.message_button).apply { assertShown(this) }.performClick()
        assertEquals(carol.jid, shadowOf(screen).nextStartedActivity.getStringExtra("EXTRA_JID"))
        screen.finish()
        tab.fragmentPager.currentItem = 2
        SignedIn.until("the favourites page") { tab.pagerAdapter.getItem(2).view != null }
        assertEquals(listOf("Caz"), (tab.pagerAdapter.getItem(2) as BaseContactFragment).contactAdapter.contacts.map { it.name })
    }

    @Test
    fun aGuestWhoAcceptedCanBeRevoked() {
        val server = SignedIn.servers()
        val me = SignedIn.signIn("Ann Host")
        val address = "guest-${System.nanoTime()}@example.org"
        server.personalInvite(me, address)
        val guest = server.answerInvites(address, "accept")
        // the app syncs its roster as on a roster push
        roster.RosterManager.requestRoster(SignedIn.app, null)
        SignedIn.until("the guest contact") { DatabaseManager.getContactDao().loadAll().any { it.jid == guest } }

        val main = SignedIn.next!!.get()
        ContactInfoActivity.start(main, guest)
        val screen = Robolectric.buildActivity(ContactInfoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val revoke = screen.findViewById<View>(R.id.deactivate_guest)
        assertShown(revoke)
        revoke.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedIn.until("the guest gone") { DatabaseManager.getContactDao().loadAll().none { it.jid == guest } }
    }

    /** Shown on the screen with a size, as a user sees what they tap. */
    private fun assertShown(v: View) = assertTrue(v.isShown && v.width > 0 && v.height > 0)

    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
