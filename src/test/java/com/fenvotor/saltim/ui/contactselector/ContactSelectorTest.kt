package com.fenvotor.saltim.ui.contactselector

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.broadcast.SelectableContactAdapter
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.testing.SignedIn.until
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The main screen's button picks contacts to chat with or to make a group of. */
@RunWith(RobolectricTestRunner::class)
class ContactSelectorTest {

    private fun <T : Activity> open(intent: Intent?): T {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<T>, intent).setup().get()
    }

    /** Signs Ann in with [peers] as contacts and opens the picker from the main screen's button. */
    private fun picker(vararg peers: SignedIn.Peer): ContactSelectorActivity {
        SignedIn.signIn("Ann Picker")
        until("the peers in the roster") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            DatabaseManager.getContactDao().loadAll().map { it.jid }.containsAll(peers.map { it.account.jid })
        }
        val main = SignedIn.next!!.get()
        // On a device the app in the foreground is "available" (AvailabilityWorker sends isForeground); under
        // Robolectric ProcessLifecycleOwner never starts, so say so as that worker would: the server's notices
        // to Ann's bare JID reach her then instead of waiting offline.
        app.stanzaSender!!.setAvailability(true, true)
        main.findViewById<View>(R.id.fab).performClick()
        return open(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun threeContactsPickedAndANameMakeAGroupWhoseChatOpens() {
        val peers = listOf("Bea", "Cy", "Di").map { SignedIn.peer("$it Picked") }
        val picker = picker(*peers.toTypedArray())
        // (the peers leave: a Smack client in this JVM would parse the group notices with the app's own providers)
        peers.forEach { it.connection.disconnect() }

        val list = picker.contactSelectorFragment.view as RecyclerView
        until("the contacts listed") { list.layout(0, 0, 1080, 3000); list.childCount >= 3 }
        for (i in 0 until list.adapter!!.itemCount) {
            until("row $i") { list.scrollToPosition(i); list.layout(0, 0, 1080, 3000); list.findViewHolderForAdapterPosition(i) != null }
            val row = list.findViewHolderForAdapterPosition(i) as SelectableContactAdapter.SelectableContactViewHolder
            if (peers.any { it.account.jid == row.contact.jid }) row.contactLayout.performClick()
        }
        assertEquals(3, picker.selectionManager.getSelectedContacts().size)
        picker.findViewById<View>(R.id.group_message_layout).performClick()
        val naming = open<CreateGroupActivity>(shadowOf(picker).nextStartedActivity)

        // a group needs a name
        naming.findViewById<View>(R.id.done).performClick()
        assertEquals(app.getString(R.string.enter_group_name), ShadowToast.getTextOfLatestToast())
        assertTrue(DatabaseManager.getGroupDao().loadAll().isEmpty())

        naming.groupNameEt.setText("Lunch")
        naming.findViewById<View>(R.id.done).performClick()
        var chat: Intent? = null
        until("the group's chat opens") { chat = shadowOf(app).nextStartedActivity; chat?.component?.className == GroupConversationActivity::class.java.name }
        val group = DatabaseManager.getGroupDao().loadAll().single()
        assertEquals("Lunch", group.name)
        assertTrue(DatabaseManager.getGroupMemberDao().loadAll().filter { it.group_jid == group.jid }.map { it.jid }
            .containsAll(peers.map { it.account.jid }))
        // Ann's chat says once that the group was made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, DatabaseManager.getMessageDao().loadAll().count { it.group_jid == group.jid })
    }

    @Test
    fun withoutTheGroupPolicyOnlyOneContactCanBePicked() {
        val policy = SignedIn.servers().policy
        val allow = policy.remove("allow_groupchat_create")
        try {
            val bob = SignedIn.peer("Bob Single")
            val picker = picker(bob)
            assertEquals(View.GONE, picker.newGroupAction.visibility)
            assertEquals(1, picker.selectionManager.maxSelection)
            bob.connection.disconnect()
        } finally {
            policy.add("allow_groupchat_create", allow)
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
