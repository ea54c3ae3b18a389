/*
 * Checks that a contact's picture, uploaded on the server after the app already holds the contact,
 * reaches the app only through the roster fetch that the settings' purge-and-fetch row triggers.
 * The stored contact's image field goes from empty to the URL the server returns for the upload.
 * The test then opens the launcher and the main screen, switches to the contacts tab and opens
 * Bob's screen from the first page. There the image view must be shown with the initials hidden,
 * and it must end up with a drawable.
 */
package com.fenvotor.saltim.settings

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.contacts.BaseContactFragment
import app.contacts.ContactsFragment
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.Base64

/** A contact's new picture comes with the roster the settings' refresh fetches, and the contact's screen shows it. */
@RunWith(RobolectricTestRunner::class)
class ContactAvatarTest {

    @Test
    fun aContactsNewPictureComesWithTheRefetchedRosterAndShowsOnItsScreen() {
        val server = SignedIn.servers()
        val bob = server.enroll("Bo Picture")
        SignedIn.signIn("Ann Example")
        val contacts = DatabaseManager.getContactDao()
        SignedIn.until("Bob in the roster") { contacts.loadAll().any { it.jid == bob.jid } }
        // Before the upload the stored image may be null or empty; orEmpty folds both into the
        // empty string.
        assertEquals("", contacts.loadAll().first { it.jid == bob.jid }.image.orEmpty())

        // Bob's own client uploads a picture
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The URL setPicture returns is what the contact's image field must equal once the roster
        // is fetched again.
        val url = server.setPicture(bob.jid, Base64.getEncoder().encodeToString(png.toByteArray()))

        // settings -> "purge and fetch" fetches the roster again
        val settings = Screens.settings().get()
        settings.findViewById<View>(R.id.purge_and_fetch).performClick()
        // The toast is the only signal that the refetch finished, so the stored image is read only
        // after it appears.
        SignedIn.until("the roster fetched again") { ShadowToast.getTextOfLatestToast() == "Roster Refreshed" }
        assertEquals(url, contacts.loadAll().first { it.jid == bob.jid }.image)

        // the contacts tab -> Bob's screen shows his picture, not his initials
        val main = Screens.open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).let { Screens.open(shadowOf(it.get()).nextStartedActivity).get() as MainActivity }
        main.bottomNavigationView.selectedItemId = R.id.contacts_tab
        SignedIn.until("the contacts tab") { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ContactsFragment }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContactsFragment
        // Page 0's fragment must have a view before onContactClick can start the contact's screen.
        SignedIn.until("the users page") { tab.pagerAdapter.getItem(0).view != null }
        (tab.pagerAdapter.getItem(0) as BaseContactFragment).onContactClick(contacts.loadAll().first { it.jid == bob.jid })
        val screen = Screens.open(shadowOf(main).nextStartedActivity).get() as FragmentActivity
        val avatar = screen.findViewById<ViewGroup>(R.id.avatar)
        // Pairing both visibilities puts the shown image and the hidden initials into one
        // assertion with one failure message.
        assertEquals(View.VISIBLE to View.GONE, avatar.findViewById<View>(R.id.image).visibility to avatar.findViewById<View>(R.id.initials).visibility)
        // the picture is fetched from the portal and drawn
        SignedIn.until("the picture drawn") { avatar.findViewById<android.widget.ImageView>(R.id.image).drawable != null }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
