/*
 * Drives the favourites flow against the servers SignedIn provides. Three contacts are enrolled,
 * the user signs in, and the stored roster must hold them all. Then the test opens the contacts
 * tab's favourites page and starts the picker from the main screen's fab. Inside the picker, nodes
 * flattens the Compose semantics tree. texts merges each node's visible text and content
 * description, and click finds the first clickable node with a given label and invokes its action.
 * Two rounds run: the first ticks two contacts, and the second ticks one of them again, which is
 * expected to remove it from the favourites.
 */
package app.favourites.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import app.contacts.BaseContactFragment
import app.contacts.ContactsFragment
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.favourites.ui.AddFavouritesActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The favourites picker, opened by the favourites tab's button: the contacts under a
 * header per letter; ticking two and confirming makes them favourites, unticking one removes it.
 */
@RunWith(RobolectricTestRunner::class)
class AddFavouritesTest {

    @Test
    fun thePickerMakesTheTickedContactsFavourites() {
        val server = SignedIn.servers()
        val jids = listOf("Abe Fav", "Ada Fav", "Al Fav").map { server.enroll(it).jid }
        SignedIn.signIn("Ann Example")
        // The condition holds once every enrolled JID is among the JIDs of the stored contacts.
        SignedIn.until("the roster") { DatabaseManager.getContactDao().loadAll().map { it.jid }.containsAll(jids) }

        val main = SignedIn.openMain()
        main.bottomNavigationView.selectedItemId = R.id.contacts_tab
        SignedIn.until("the contacts tab") { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is ContactsFragment }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContactsFragment
        // Index 2 is taken as the favourites page, and the same index is read back from the
        // adapter below.
        tab.fragmentPager.currentItem = 2
        // A fragment's view is null until it has created its view, so this checks that the
        // favourites page is on screen.
        SignedIn.until("the favourites page") { tab.pagerAdapter.getItem(2).view != null }
        val favourites = tab.pagerAdapter.getItem(2) as BaseContactFragment

        fun pick(vararg names: String) {
            main.fab.performClick()
            val intent = shadowOf(main).nextStartedActivity
            // The shadow only records the started intent, so the picker activity is built by hand
            // from that intent.
            assertEquals(AddFavouritesActivity::class.java.name, intent.component!!.className)
            val picker = Robolectric.buildActivity(AddFavouritesActivity::class.java, intent).setup().get()
            SignedIn.until("the picker") { nodes(picker).any { "Abe Fav" in it.texts() } }
            // A node whose texts are exactly ["A"] is the letter header under which the three
            // contacts whose names start with A are listed.
            assertTrue(nodes(picker).any { it.texts() == listOf("A") })
            for (name in names) click(picker, name)
            // The confirm control is matched by label through texts, which includes content
            // descriptions, so an icon described as Tick Button is found.
            click(picker, "Tick Button")
            assertTrue(picker.isFinishing)
            SignedIn.until("the favourites") { true }
        }
        // The first round makes Abe Fav and Al Fav favourites. The second round ticks Al Fav again
        // and is expected to leave only Abe Fav.
        pick("Abe Fav", "Al Fav")
        assertEquals(listOf("Abe Fav", "Al Fav"), DatabaseManager.getContactDao().loadAll().filter { it.favourite }.map { it.name })
        SignedIn.until("the favourites tab") { favourites.contactAdapter.contacts?.map { it.name } == listOf("Abe Fav", "Al Fav") }
        pick("Al Fav")
        assertEquals(listOf("Abe Fav"), DatabaseManager.getContactDao().loadAll().filter { it.favourite }.map { it.name })
    }

    private fun nodes(picker: Activity): List<SemanticsNode> {
        // single() fails unless the picker hosts exactly one fragment.
        val fragment = (picker as FragmentActivity).supportFragmentManager.fragments.single()
        // The fragment's first child view is taken to be the Compose root, and its semantics owner
        // supplies the tree to walk.
        val root = ((fragment.view as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        val all = ArrayList<SemanticsNode>()
        // The walk is depth-first and adds a parent before its children, so first() in click picks
        // a matching ancestor before any of its matching descendants.
        fun walk(n: SemanticsNode) { all.add(n); n.children.forEach(::walk) }
        walk(root)
        return all
    }

    /**
     * Missing text or description properties add nothing, so a node with neither gives an empty
     * list and never matches a label.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun click(picker: Activity, label: String) {
        // Only nodes carrying an OnClick action are considered. first throws if no such node has
        // the label, and action!! throws if the action is null.
        nodes(picker).first { label in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        SignedIn.until("the click on $label") { true }
    }

    companion object {
        /**
         * Runs SignedIn.servers once before any test in the class.
         */
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
