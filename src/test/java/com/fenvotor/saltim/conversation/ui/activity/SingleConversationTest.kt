package com.fenvotor.saltim.conversation.ui.activity

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.contacts.MessagesFragment
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.Chats
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import conversation.viewholder.MessageViewHolder2
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jxmpp.jid.impl.JidCreate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import java.util.Date

/** The 1:1 conversation (issue 20): history, send to the peer, the peer's reply, an edit, a reply quoting a message; a blank message is not sent; opening marks the unread read, typing shows both ways (issue 56). */
@RunWith(RobolectricTestRunner::class)
class SingleConversationTest {
    private val app get() = SignedIn.app

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): ActivityController<AppCompatActivity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent).setup()

    /** The bubbles' texts, top to bottom. */
    private fun shown(list: RecyclerView): List<String> {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.message_body).text.toString()
        }
    }

    /** A long press on a bubble, which selects its message. */
    private fun longPress(list: RecyclerView, position: Int) {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        (list.findViewHolderForAdapterPosition(position) as MessageViewHolder2).messageLayout.performLongClick()
    }

    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aChatShowsItsHistorySendsToThePeerShowsTheReplyAndAnEdit() {
        val bob = OlmPeer("Bob Peer")
        val me = SignedIn.signIn("Ann Example")
        SignedIn.until("Bob in the roster") { app.contactRepository.findContactByJid(bob.jid) != null }
        app.messageRepository.saveMessage(Message2().apply {
            packet_id = Message2.getNewPacketId(); related_jid = bob.jid; body = "earlier from bob"; outgoing = false
            group_event = false; sent_time = Date(System.currentTimeMillis() - 60000); composed_time = sent_time })

        // the main screen sign-in opened -> the chats list's row; the main screen leaves for the chat
        val main = SignedIn.next!!
        main.pause().resume()
        val rows = (main.get() as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single { it.isVisible }.messagesRecycler
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chat = open(shadowOf(main.get()).nextStartedActivity.also { main.pause().stop() }).get() as SingleConversationActivity
        val list = chat.conversationView
        assertEquals(listOf("earlier from bob"), shown(list))

        chat.composeEditText.setText("   ")
        chat.actionButtonLayout.performClick()
        chat.composeEditText.setText("hello bob")
        chat.actionButtonLayout.performClick()
        SignedIn.until("the message in the list") { shown(list) == listOf("earlier from bob", "hello bob") }
        val sent = bob.awaitText("hello bob")
        // the open chat shows it sent once the server acks it
        SignedIn.until("the bubble shows it sent") {
            shown(list); list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.message_status).text != app.getString(R.string.msg_status_queued)
        }

        val hi = bob.send(me, "hi ann")
        SignedIn.until("the reply in the list") { shown(list) == listOf("earlier from bob", "hello bob", "hi ann") }

        longPress(list, 1)
        chat.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        SignedIn.until("the message to edit in the field") { chat.composeEditText.text.toString() == "hello bob" }
        chat.composeEditText.setText("hello bobby")
        chat.actionButtonLayout.performClick()
        SignedIn.until("the edit in the list") { shown(list) == listOf("earlier from bob", "hello bobby", "hi ann") }
        // Bob gets it as an edit of the message he has: the same stanza id, with the edit's time
        val edit = bob.awaitText("hello bobby")
        assertEquals(sent.stanzaId, edit.stanzaId)
        assertTrue(edit.toXML().toString().contains("messageEdit"))

        // a reply to Bob's message: the bubble quotes it, and Bob gets the quoted message's id as the thread
        longPress(list, 2)
        chat.onOptionsItemSelected(RoboMenuItem(R.id.reply))
        SignedIn.until("the reply preview") { chat.replyService.isReplying() }
        chat.composeEditText.setText("yes bob")
        chat.actionButtonLayout.performClick()
        assertEquals(hi.stanzaId, bob.awaitText("yes bob").thread)
        SignedIn.until("the quote in the bubble") {
            shown(list).lastOrNull() == "yes bob" && "hi ann" in texts(list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.reply_preview_container))
        }
        // the message and its edit (one id) reached Bob once each, and the message is stored once
        assertEquals(2, bob.taken.count { it == sent.stanzaId })
        assertEquals(1, app.messageRepository.getAllByPacketId(sent.stanzaId).size)
    }

    @Test
    fun openingAChatMarksItReadAndTypingShowsBothWays() {
        val bob = OlmPeer("Bob Peer")
        val me = Chats.signInWith("Ann Example", bob)
        Chats.peerWrites(me, bob, "are you there")
        val chat = Chats.openFromNotification().get()
        // the first open marks Bob's message read and tells him so
        SignedIn.until("the read receipt at Bob") {
            generateSequence { bob.inbox.poll() }.any { it.toXML().toString().contains("urn:xmpp:saltim:read") }
        }
        assertEquals(0L, app.messageRepository.getUnreadCount())

        // Bob types: the title says so
        bob.peer.connection.sendStanza(Message(JidCreate.from(me), Message.Type.chat).apply { addExtension(ChatStateExtension(ChatState.composing)) })
        val status = chat.supportActionBar!!.customView.findViewById<TextView>(R.id.onlineStatusView)
        SignedIn.until("typing in the title") { status.text == app.getString(R.string.typing) }
        // Ann types: Bob is told once, however many letters follow
        chat.composeEditText.setText("o")
        chat.composeEditText.append("k")
        SignedIn.until("Bob told Ann is typing") { generateSequence { bob.inbox.poll() }.any { it.hasExtension(ChatStateExtension.NAMESPACE) } }
        Thread.sleep(1000)
        assertTrue(generateSequence { bob.inbox.poll() }.none { it.hasExtension(ChatStateExtension.NAMESPACE) })
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
