package app.contacts

import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import roster.RosterManager
import java.util.concurrent.atomic.AtomicInteger

/**
 * The contacts tab: after sign-in the roster comes from the server (users and circles),
 * the search narrows the list, a user added on the server appears at the next sync, and an
 * unchanged roster (same ETag) is not applied again.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsDirectoryTest {

    @Test
    fun theContactsTabListsTheServersUsersAndCirclesAndSyncsByETag() {
        val server = SignedIn.servers()
        val bob = server.enroll("Bea Dir")
        val carol = server.enroll("Cid Dir")
        server.createCircle("Sales", listOf(bob.jid, carol.jid))
        SignedIn.signIn("Ann Example")
        val contacts = DatabaseManager.getContactDao()
        SignedIn.until("the roster") { contacts.loadAll().map { it.jid }.containsAll(listOf(bob.jid, carol.jid)) }

        val main = SignedIn.openMain()
        main.bottomNavigationView.selectedItemId = R.id.contacts_tab
        SignedIn.until("the contacts tab") { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ContactsFragment }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContactsFragment
        fun page(i: Int): BaseContactFragment {
            tab.fragmentPager.currentItem = i
            SignedIn.until("page $i") { tab.pagerAdapter.getItem(i).view != null }
            return tab.pagerAdapter.getItem(i) as BaseContactFragment
        }
        val users = page(0)
        assertTrue(users.contactAdapter.contacts.map { it.name }.containsAll(listOf("Bea Dir", "Cid Dir")))
        // The circle's two members, under its name.
        val circles = page(1).view!!.findViewById<RecyclerView>(R.id.circleRecycler)
        assertEquals(2, circles.adapter!!.itemCount)

        page(0)
        // the Users / Circles / Favourites labels read on the tab bar
        tab.requireView().findViewById<TabLayout>(R.id.address_tabs).let { assertTrue(ColorUtils.calculateContrast(it.tabTextColors!!.defaultColor,
            (it.background as MaterialShapeDrawable).fillColor!!.defaultColor) >= 4.5) }
        SearchQueryListener(tab).onQueryTextChange("cid dir")
        assertEquals(listOf("Cid Dir"), users.contactAdapter.contacts.map { it.name })
        SearchQueryListener(tab).onQueryTextChange("nobody")
        assertEquals(View.VISIBLE, users.no_results_layout.visibility)

        // Unchanged on the server: the app sends its ETag, gets 304 and leaves its store alone.
        contacts.delete(contacts.loadAll().first { it.jid == bob.jid })
        val applied = AtomicInteger()
        RosterManager.requestRoster(SignedIn.app, ApiAsyncTaskListener<Boolean> { applied.incrementAndGet() })
        Thread.sleep(2000)
        SignedIn.until("the sync") { true }
        assertEquals(0, applied.get())
        assertFalse(contacts.loadAll().any { it.jid == bob.jid })

        // A user added on the server comes with the next sync.
        val dave = server.enroll("Dov Dir")
        RosterManager.requestRoster(SignedIn.app, ApiAsyncTaskListener<Boolean> { applied.incrementAndGet() })
        SignedIn.until("Dave") { contacts.loadAll().any { it.jid == dave.jid } }
        assertEquals(1, applied.get())
        assertTrue(contacts.loadAll().any { it.jid == bob.jid })
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
