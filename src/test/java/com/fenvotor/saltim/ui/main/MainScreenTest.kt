/*
 * Checks MainActivity after SignedIn signs a user in: the vertical order of toolbar, pages and
 * bottom tabs, where the buttons sit, the fragment each tab shows, and that the floating button
 * starts ContactSelectorActivity with COMMS_TYPE 0. Badges are driven by saving an incoming
 * message through messageRepository and inserting an unviewed missed call straight into the call
 * table. The app is then reopened through the launcher to get a fresh MainActivity. The test
 * relies on SignedIn.next holding the main screen that signIn built.
 */
package com.fenvotor.saltim.ui.main

import android.app.Activity
import android.view.View
import app.calls.ui.CallTabsFragment
import app.contacts.ContactsFragment
import app.contacts.FragmentInjectTarget
import app.contacts.MessagesFragment
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.settings.Screens
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The main screen (J6): tabs, their badges and the button that starts a conversation. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun theTabsSwitchTheirPagesTheButtonOpensThePickerAndUnseenThingsShowBadges() {
        SignedIn.signIn("Ann")
        val main = SignedIn.next!!.get() as MainActivity
        // The messages tab is selected when the screen opens.
        assertEquals(R.id.messages_tab, main.bottomNavigationView.selectedItemId)
        // the toolbar on top, the tabs at the bottom, the pages between them, the buttons above the tabs at the end
        val (toolbar, pages, tabs) = listOf(R.id.toolbar, R.id.fragment_container, R.id.bottom_nav_bar).map { main.findViewById<View>(it) }
        assertTrue(toolbar.top == 0 && toolbar.bottom <= pages.top && pages.bottom <= tabs.top && tabs.bottom == (tabs.parent as View).height)
        // fab.left beyond half the tab bar's width puts the button on the right half; the video
        // button sits above it.
        assertTrue(main.fab.isShown && main.fab.bottom <= tabs.top && main.videoFab.bottom <= main.fab.top && main.fab.left > tabs.width / 2)
        // The messages tab comes last, so the loop ends on the tab the screen started with.
        for ((tab, page) in listOf(R.id.recents_tab to CallTabsFragment::class.java, R.id.broadcasts_tab to MessagesFragment::class.java,
                R.id.contacts_tab to ContactsFragment::class.java, R.id.messages_tab to FragmentInjectTarget::class.java)) {
            main.bottomNavigationView.selectedItemId = tab
            // Waits, because the fragment swap does not happen within the selection call.
            SignedIn.until("the page of tab $tab") { main.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass == page }
            // its title reads on the bar
            assertTrue("the title of tab $tab: ${main.supportActionBar!!.title}", Screens.titleContrast(main) >= 4.5)
        }

        main.fab.performClick()
        val picker = shadowOf(main).nextStartedActivity
        assertEquals(ContactSelectorActivity::class.java.name, picker.component!!.className)
        // The default of -1 tells a missing extra apart from 0.
        assertEquals(0, picker.getIntExtra("COMMS_TYPE", -1))

        // a message and a missed call come in while the user is away; back in the app, their tabs say so
        app.messageRepository.saveMessage(Message2().apply {
            // A fresh packet id, with outgoing and group_event both false, makes this an ordinary
            // incoming one-to-one message.
            packet_id = Message2.getNewPacketId(); related_jid = "bob@localhost"; body = "hi"
            outgoing = false; group_event = false; sent_time = Date()
        })
        DatabaseManager.getCallDao().insert(Call().apply {
            // An incoming call that was missed and not yet viewed, from the same contact as the
            // message.
            call_id = "c1"; date = Date(); incoming = true; missed = true; duration = 0; conference = false
            hasBeenViewed = false; contact_jid = "bob@localhost"
        })
        // The launcher class is loaded by name from the launch intent, so whichever activity the
        // package declares gets built.
        val launcher = Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className).asSubclass(Activity::class.java),
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // A second MainActivity built from what the launcher started, as the user reopening the
        // app would get it.
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup().get()
        // Waits only on the recents badge; the messages badge is checked right after.
        SignedIn.until("the badges") { again.bottomNavigationView.getBadge(R.id.recents_tab)?.isVisible == true }

        // One unseen message and one missed call each give a badge count of 1.
        assertEquals(1, again.bottomNavigationView.getBadge(R.id.messages_tab)!!.number)
        assertEquals(1, again.bottomNavigationView.getBadge(R.id.recents_tab)!!.number)
    }

    companion object {
        /**
         * Runs SignedIn.servers once, before any test in the class.
         */
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
