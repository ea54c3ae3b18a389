package com.fenvotor.saltim.conversation.ui.activity

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.contacts.MessagesFragment
import chat.ext.GroupChatExtension
import chat.ext.MetaElement
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.google.gson.JsonPrimitive
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A group chat: a group made on the server reaches the app, opens from the chats list, offers the group
 * call, suggests a member to mention, sends to the members, shows a member's message, and its notification opens it.
 */
@RunWith(RobolectricTestRunner::class)
class GroupConversationTest {
    private val app get() = SignedIn.app
    private val peers = ArrayList<OlmPeer>()
    private fun peer(alias: String) = OlmPeer(alias).also { peers.add(it) }

    /** This test's peers leave, and the app's 60 s background disconnect (the main screen was paused) must not outlive the test. */
    @After
    fun tearDown() {
        peers.forEach { it.peer.connection.disconnect() }
        app.timeoutDisconnectService.cancelDisconnectTimeout()
        SignedIn.servers().coreCapabilities.remove(JsonPrimitive("conference_calls"))
    }

    /** Each row of a list laid out in full. */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The chat bubbles as "sender: text" (sender "" where no name shows). */
    private fun chat(list: RecyclerView) = rows(list).mapNotNull { row ->
        val body = row.findViewById<TextView>(R.id.message_body) ?: return@mapNotNull null
        val sender = row.findViewById<TextView>(R.id.sender_name)?.takeIf { it.visibility == View.VISIBLE }?.text ?: ""
        "$sender: ${body.text}"
    }

    /** The drawn nodes of a compose view, each with its texts. */
    private fun nodes(view: ComposeView): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return all((view.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    @Test
    fun aServersGroupOpensFromTheChatsListSendsToTheMembersAndShowsAMembersMessage() {
        SignedIn.servers().coreCapabilities.add("conference_calls") // the portal offers conference calls
        val bob = peer("Bob Peer")
        val cy = peer("Cy Peer")
        val me = SignedIn.signIn("Ann Example")
        SignedIn.until("the members in the roster") { listOf(bob, cy).all { app.contactRepository.findContactByJid(it.jid) != null } }
        SignedIn.servers().createGroup(bob.jid, "Team", listOf(me, cy.jid))
        SignedIn.until("the group and its members") {
            DatabaseManager.getGroupDao().loadAll().singleOrNull { it.name == "Team" }
                ?.let { app.groupMemberRepository.getGroupMembers(it.jid).map { m -> m.jid }.containsAll(listOf(bob.jid, cy.jid)) } == true
        }
        val group = DatabaseManager.getGroupDao().loadAll().single { it.name == "Team" }

        // the chats list's row for the group opens its chat
        val main = SignedIn.next!!
        main.pause().resume()
        val list = (main.get() as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single { it.isVisible }.messagesRecycler
        SignedIn.until("the group's row") { rows(list).any { it.findViewById<TextView>(R.id.row_title).text == "Team" } }
        rows(list).first { it.findViewById<TextView>(R.id.row_title).text == "Team" }.performClick()
        val intent = shadowOf(main.get()).nextStartedActivity.also { main.pause().stop() }
        assertEquals(group.jid, intent.getStringExtra("EXTRA_JID"))
        val controller = Robolectric.buildActivity(GroupConversationActivity::class.java, intent).setup()
        val screen = controller.get()
        assertTrue(screen.optionsMenu!!.findItem(R.id.launch_voip_call).isVisible)

        // "@Bo" typed: Bob is suggested above the chat bar; picking him puts the mention in the text
        "hi @Bo".forEach { screen.composeEditText.text.insert(screen.composeEditText.selectionEnd, it.toString()) }
        val mentions = screen.findViewById<ComposeView>(R.id.mentions_view)
        SignedIn.until("Bob suggested") { nodes(mentions).any { "Bob Peer" in it.texts() } }
        assertTrue(mentions.bottom <= screen.findViewById<View>(R.id.chatbar).top)
        nodes(mentions).first { "Bob Peer" in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals("hi @Bob Peer ", screen.composeEditText.text.toString())
        SignedIn.until("the suggestions gone") { nodes(mentions).none { "Bob Peer" in it.texts() } }

        screen.composeEditText.setText("   ") // blank: not sent
        screen.actionButtonLayout.performClick()
        // two texts at once, while the members' one-time keys are being fetched: each member gets each once
        for (text in listOf("hello team", "bring spare oars")) { screen.composeEditText.setText(text); screen.actionButtonLayout.performClick() }
        SignedIn.until("my messages in the chat") { chat(screen.conversationView).containsAll(listOf(": hello team", ": bring spare oars")) }
        for (peer in listOf(bob, cy)) runCatching { peer.awaitText("(anything more)", 8) }
        assertEquals(List(2) { listOf("bring spare oars", "hello team") }, listOf(bob, cy).map { it.texts.sorted() })
        assertEquals(listOf(2, 2), listOf(bob, cy).map { it.taken.size })

        // a member answers in the group
        bob.send(me, "hi all", GroupChatExtension(group.jid), MetaElement().apply { correlationId = "c-hi-all"; handle = bob.jid })
        SignedIn.until("Bob's message with his name") { chat(screen.conversationView).contains("Bob Peer: hi all") }
        assertEquals(listOf(": hello team", ": bring spare oars", "Bob Peer: hi all"), chat(screen.conversationView)) // one bubble per message, not per member

        // with the chat in the background, a member's message raises a notification that opens the group
        controller.pause().stop()
        bob.send(me, "see you", GroupChatExtension(group.jid), MetaElement().apply { correlationId = "c-see-you"; handle = bob.jid })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // the message's notification, one per conversation (the group's "joined" notice may be showing too)
        SignedIn.until("the notification") { notifications.getNotification("message_notifications", group.jid.hashCode()) != null }
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, shadowOf(notifications.getNotification("message_notifications", group.jid.hashCode()).contentIntent).savedIntent).setup()
        val opened = shadowOf(launcher.get()).nextStartedActivity
        assertEquals(GroupConversationActivity::class.java.name to group.jid, opened.component!!.className to opened.getStringExtra("EXTRA_JID"))
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
