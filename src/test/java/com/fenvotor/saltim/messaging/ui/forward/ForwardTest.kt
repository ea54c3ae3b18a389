package com.fenvotor.saltim.messaging.ui.forward

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.contacts.MessagesFragment
import app.chat.broadcast.ChatAdapter
import chat.ext.ForwardedExtension
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ui.activities.SendFileActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.Chats
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Date

/**
 * Forwarding and sharing into the app: two messages of a chat, picked in the forward screen for a contact
 * and a group, reach each marked forwarded, and the chat labels them so; a text and a file an outside app shares reach the
 * chat picked.
 */
@RunWith(RobolectricTestRunner::class)
class ForwardTest {
    private val app get() = SignedIn.app
    private val peers = ArrayList<OlmPeer>()
    private fun peer(alias: String) = OlmPeer(alias).also { peers.add(it) }

    /** This test's peers leave, and the app's 60 s background disconnect (the main screen was paused) must not outlive the test. */
    @After
    fun tearDown() {
        peers.forEach { it.peer.connection.disconnect() }
        app.timeoutDisconnectService.cancelDisconnectTimeout()
    }

    /** The row at [i] of a list, laid out around it. */
    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i); list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun store(from: String, body: String, secondsAgo: Int) = app.messageRepository.saveMessage(Message2().apply {
        packet_id = Message2.getNewPacketId(); correlation_id = packet_id; related_jid = from; this.body = body; outgoing = false
        group_event = false; sent_time = Date(System.currentTimeMillis() - secondsAgo * 1000L); composed_time = sent_time })

    /**
     * Waits until [peer] has read [texts] from the app, in any order (a copy sent on a newer Olm session is read on that
     * one); each stanza that carried one of them is marked forwarded, as the peer's client reads it.
     */
    private fun awaitForwarded(peer: OlmPeer, vararg texts: String) {
        val got = HashMap<String, MutableList<Message>>()
        SignedIn.until("${texts.toList()} for ${peer.jid}", 60) {
            peer.inbox.poll()?.takeIf { it.body != null }?.let { m ->
                val text = runCatching { peer.read(m) }.getOrElse {
                    val old = peer.session.also { peer.session = null }
                    runCatching { peer.read(m) }.getOrElse { peer.session = old; null }
                }
                text?.let { got.getOrPut(it) { ArrayList() }.add(m) }
            }
            got.keys.containsAll(texts.toList())
        }
        for (text in texts) for (m in got.getValue(text)) {
            assertTrue("'$text' reached ${peer.jid} without the forwarded marker: ${m.extensions.map { it.elementName }}",
                m.hasExtension(ForwardedExtension.ELEMENT, ForwardedExtension.NAMESPACE))
        }
    }

    @Test
    fun twoMessagesForwardedToAContactAndAGroupReachEach() {
        val bob = peer("Bob Peer")
        val cy = peer("Cy Peer")
        val me = SignedIn.signIn("Ann Example")
        SignedIn.until("the roster") { listOf(bob, cy).all { app.contactRepository.findContactByJid(it.jid) != null } }
        SignedIn.servers().createGroup(bob.jid, "Team", listOf(me))
        SignedIn.until("the group") { DatabaseManager.getGroupDao().loadAll().any { it.name == "Team" } }
        store(bob.jid, "one", 60)
        store(bob.jid, "two", 50)
        // Cy has written before, so the app holds a session with him: his copies go out at once, by the plain send
        Chats.peerWrites(me, cy, "hi ann")
        SignedIn.until("Cy's message") { DatabaseManager.getMessageDao().loadAll().any { !it.outgoing && it.body == "hi ann" } }

        // Bob's chat from the chats list; both messages selected, then Forward
        val main = SignedIn.next!!
        main.pause().resume()
        val chats = (main.get() as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single { it.isVisible }.messagesRecycler
        fun openChat(name: String): SingleConversationActivity {
            SignedIn.until("$name's row") { (0 until chats.adapter!!.itemCount).any { row(chats, it).findViewById<TextView>(R.id.row_title).text == name } }
            (0 until chats.adapter!!.itemCount).map { row(chats, it) }.first { it.findViewById<TextView>(R.id.row_title).text == name }.performClick()
            return Robolectric.buildActivity(SingleConversationActivity::class.java, shadowOf(main.get()).nextStartedActivity.also { main.pause().stop() }).setup().get()
        }
        val chat = openChat("Bob Peer")
        chat.conversationAdapter.conversationMessages.toList().forEach { chat.onMessageSelected(it) }
        chat.onOptionsItemSelected(RoboMenuItem(R.id.forward))
        val intent: Intent = shadowOf(chat).nextStartedActivity
        val picker = Robolectric.buildActivity(ForwardContactSelectorActivity::class.java, intent).setup().get()

        // a search for one name, then another typed over it: the second's chat is listed
        picker.findViewById<View>(R.id.toolbarSearchButton).performClick()
        picker.searchEditText.setText("Bob Peer")
        picker.searchEditText.setText("Cy Peer")
        assertEquals(View.VISIBLE, picker.chatsRecycler.visibility)
        assertTrue(picker.chatAdapter.items.any { (it as? Contact)?.jid == cy.jid })
        picker.searchEditText.setText("") // the whole list again

        // nobody picked: no send button
        assertEquals(View.GONE, picker.sendFab.visibility)
        val team = DatabaseManager.getGroupDao().loadAll().single { it.name == "Team" }.jid
        fun tap(jid: String) { // by jid: the one directory server may hold other tests' users of the same name
            val i = picker.chatAdapter.items.indexOfFirst { (it as? Contact)?.jid == jid || (it as? Group2)?.jid == jid }
            row(picker.chatsRecycler, i).findViewById<View>(R.id.chat_row).performClick()
        }
        // a second tap unpicks a chat
        tap(cy.jid)
        tap(cy.jid)
        assertEquals(View.GONE, picker.sendFab.visibility)
        assertFalse(row(picker.chatsRecycler, picker.chatAdapter.items.indexOfFirst { (it as? Contact)?.jid == cy.jid })
            .findViewById<CheckBox>(R.id.contactCheckBox).isChecked)
        for (jid in listOf(cy.jid, team)) tap(jid)
        assertEquals(View.VISIBLE, picker.sendFab.visibility)
        picker.sendFab.performClick()
        for (peer in listOf(cy, bob)) awaitForwarded(peer, "one", "two")
        // a copy for each recipient, none for this device itself
        assertTrue(DatabaseManager.getMessageDao().loadAll().none { it.outgoing && it.related_jid == me })

        // Cy's chat, from the chats list: each forwarded bubble carries its "Forwarded" label
        main.restart().resume()
        val bubbles = openChat("Cy Peer").conversationView
        val labels = (0 until bubbles.adapter!!.itemCount).map { row(bubbles, it) }
            .filter { it.findViewById<TextView>(R.id.message_body).text.toString() in listOf("one", "two") }.map { it.findViewById<TextView>(R.id.forwardedTV) }
        assertEquals(List(2) { app.getString(R.string.forwarded) to true }, labels.map { it.text.toString() to (it.isShown && it.width > 0) })
    }

    /** The screen an outside app's ACTION_SEND opens (through the launcher), with the chat of [jid] picked. */
    private fun shareTo(jid: String, extras: Intent.() -> Unit): SendFileActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>,
            Intent(Intent.ACTION_SEND).setComponent(launch.component).apply(extras)).setup()
        val screen = Robolectric.buildActivity(SendFileActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.contact_list)
        val i = (list.adapter as ChatAdapter).items.indexOfFirst { (it as? Contact)?.jid == jid }
        row(list, i).findViewById<View>(R.id.chat_row).performClick()
        return screen
    }

    @Test
    fun aSharedTextAndFileGoToThePickedChat() {
        val cy = peer("Cy Peer")
        SignedIn.signIn("Ann Example")
        SignedIn.until("the roster") { app.contactRepository.findContactByJid(cy.jid) != null }

        val text = shareTo(cy.jid) { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "shared words") }
        text.findViewById<View>(R.id.send_button).performClick()
        cy.awaitText("shared words", 60)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(text.isFinishing) // a second after sending, the share screen closes

        val file = java.io.File(app.cacheDir, "notes.txt").apply { writeText("minutes") }
        shareTo(cy.jid) { putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file)) }
            .findViewById<View>(R.id.send_button).performClick()
        assertTrue(cy.awaitAttachment(90).toString().contains("notes.txt"))
    }

    /** A shared short link is requested (at the host the text names) and only the link its redirects end at is sent. */
    @Test
    fun aSharedShortLinkIsSentExpanded() {
        val cy = peer("Cy Peer")
        SignedIn.signIn("Ann Example")
        SignedIn.until("the roster") { app.contactRepository.findContactByJid(cy.jid) != null }
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                if (ex.requestURI.path.contains("maps.app.goo")) ex.responseHeaders.add("Location", "/place/Lake")
                ex.sendResponseHeaders(if (ex.requestURI.path.contains("maps.app.goo")) 302 else 200, -1); ex.close()
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${host.address.port}"
            shareTo(cy.jid) { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "meet here $base/maps.app.goo.gl/x") }
                .findViewById<View>(R.id.send_button).performClick()
            cy.awaitText("$base/place/Lake", 60) // the words before the link are not sent
        } finally { host.stop(0) }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
