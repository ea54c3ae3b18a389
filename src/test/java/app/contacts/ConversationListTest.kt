/*
 * Checks the chats tab from data stored directly instead of received: an account, two contacts, a
 * group and four messages. signIn runs first, so the launcher finds setup complete and the profile
 * loaded. The stored messages then decide row order, last text and unread counts, which rows()
 * reads back from the laid-out list. The same test searches the list, opens a group conversation
 * and a single conversation from their rows, and clears all history from the menu.
 */
package app.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.SignedIn
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** The chats tab: conversations from stored messages, search, open, clear history. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    private val app = RuntimeEnvironment.getApplication() as SaltIMApplication

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): AppCompatActivity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent).setup().get()

    /** The account as sign-in stores it (as StartTest signs in); its profile loads as at start. */
    private fun signIn() {
        // The account type comes from the app's account_id string; PROFILE and key both carry
        // DOMAIN in the account's user data.
        AccountManager.get(app).addAccountExplicitly(Account("ann", app.getString(R.string.account_id)), "secret",
            Bundle().apply { putString("PROFILE", DOMAIN); putString("key", DOMAIN) })
        // commit writes at once, so the flags hold before the activities start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_complete", true)
            .putBoolean("messages_enabled", true).commit()
        app.loadProfile()
    }

    /**
     * Saves through the repository under a fresh packet id. sent_time is minutesAgo minutes before
     * now (30 gives 1,800,000 ms earlier), and composed_time is set to the same value.
     */
    private fun store(from: String, group: String?, body: String, minutesAgo: Int, outgoing: Boolean = false) =
        app.messageRepository.saveMessage(Message2().apply {
            packet_id = Message2.getNewPacketId(); related_jid = from; group_jid = group; this.body = body
            this.outgoing = outgoing; group_event = false
            sent_time = Date(System.currentTimeMillis() - minutesAgo * 60_000L); composed_time = sent_time
        })

    /** Each row as "title|last message|unread count" ("-" without an unread mark). */
    private fun rows(list: RecyclerView): List<String> {
        // Measures and lays out the list in a 1000×3000 area so every row has a view holder.
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and the
        // !! would fail.
        idle(); list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val unread = row.findViewById<TextView>(R.id.unreadcount)
            listOf(row.findViewById<TextView>(R.id.row_title).text, row.findViewById<TextView>(R.id.latest_post_body).text,
                if (unread.visibility == View.VISIBLE) unread.text else "-").joinToString("|")
        }
    }

    @Test
    fun theListShowsEachConversationNewestFirstSearchesOpensAndClears() {
        signIn()
        for ((jid, name) in listOf("bob@localhost" to "Bob Peer", "carol@localhost" to "Carol Smith")) {
            DatabaseManager.getContactDao().insert(Contact().apply { this.jid = jid; this.name = name; jids = listOf(jid) })
        }
        DatabaseManager.getGroupDao().insert(Group2().apply {
            jid = "gteam01"; name = "Team"; broadcast = false; joined = true; admin = false; disbanded = false })
        store("bob@localhost", null, "old from bob", 30)
        store("bob@localhost", null, "hello from bob", 20)
        store("carol@localhost", null, "carol here", 10)
        store("bob@localhost", "gteam01", "my team note", 5, outgoing = true)

        val launcher = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val main = open(shadowOf(launcher).nextStartedActivity)
        idle()
        val list = main.supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single { it.isVisible }.messagesRecycler

        // Newest first: the group note (5 min ago), then carol (10), then bob (20). Bob's row
        // shows his newer text and counts both incoming messages as unread; the outgoing group
        // note has no unread mark.
        assertEquals(listOf("Team|my team note|-", "Carol Smith|carol here|1", "Bob Peer|hello from bob|2"), rows(list))

        val menu = main.findViewById<Toolbar>(R.id.toolbar_inner).menu
        val search = menu.findItem(R.id.menu_search).apply { expandActionView() }
        (search.actionView as SearchView).setQuery("car", false)
        assertEquals(listOf("Carol Smith|carol here|1"), rows(list))
        (search.actionView as SearchView).setQuery("nobody", false)
        // With no match, the list hides and the no-results view shows.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_results_layout).visibility)
        search.collapseActionView()
        // Collapsing the search clears the filter, and all three rows come back.
        assertEquals(3, rows(list).size)

        // Row 0 is the group, so its click starts the group conversation with the group id as
        // EXTRA_JID.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(main).nextStartedActivity.let {
            assertEquals(GroupConversationActivity::class.java.name, it.component!!.className)
            assertEquals("gteam01", it.getStringExtra("EXTRA_JID"))
        }
        // Row 2 is the single chat with bob.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(main).nextStartedActivity.let {
            assertEquals(SingleConversationActivity::class.java.name, it.component!!.className)
            assertEquals("bob@localhost", it.getStringExtra("EXTRA_JID"))
        }

        // The burn item first asks for confirmation; clearing happens only on the positive button.
        menu.performIdentifierAction(R.id.burn_item, 0)
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Clearing empties the list, shows the empty view and deletes every stored message.
        assertEquals(emptyList<String>(), rows(list))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyMessages).visibility)
        assertEquals(0L, DatabaseManager.getMessageDao().count())
    }

    companion object {
        /**
         * Stored as both PROFILE and key in the account's user data by signIn.
         */
        const val DOMAIN = "LOCAL"
        /** The app's servers, shared by the test classes (the JVM's TLS trusts their certificate from the first connection on). */
        @BeforeClass @JvmStatic
        fun startServers() { SignedIn.servers() }
    }
}
