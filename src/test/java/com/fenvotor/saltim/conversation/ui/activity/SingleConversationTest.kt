package com.fenvotor.saltim.conversation.ui.activity

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.contacts.MessagesFragment
import chat.ext.ReadExtension
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.Chats
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import conversation.viewholder.MessageViewHolder2
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jxmpp.jid.impl.JidCreate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Date

/** The 1:1 conversation: history, send to the peer, the peer's reply, an edit, a reply quoting a message; a blank message is not sent; opening marks the unread read, typing shows both ways. */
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

    /** The bubble's status line (Queued, Sent, Delivered, Read). */
    private fun status(list: RecyclerView, position: Int): String {
        shown(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.message_status).text.toString()
    }

    /** Bob's device sends the app [receipt] (a delivery receipt or a read extension), as his client does. */
    private fun bobSays(bob: OlmPeer, me: String, receipt: ExtensionElement) =
        bob.peer.connection.sendStanza(Message(JidCreate.from(me), Message.Type.chat).apply { addExtension(receipt) })

    private fun toolbar(chat: AppCompatActivity) = chat.findViewById<Toolbar>(R.id.toolbar_inner)

    /** The toolbar's title text. */
    private fun title(chat: AppCompatActivity) = chat.supportActionBar!!.customView.findViewById<TextView>(R.id.titleTextView).text.toString()

    /** The ids of the items the toolbar shows. */
    private fun shownItems(chat: AppCompatActivity): Set<Int> =
        toolbar(chat).menu.let { menu -> (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }.toSet() }

    /** Taps the item [id] the toolbar shows, as a user does. */
    private fun tap(chat: AppCompatActivity, id: Int) {
        SignedIn.until("${chat.resources.getResourceEntryName(id)} in the toolbar", 10) { id in shownItems(chat) }
        toolbar(chat).menu.performIdentifierAction(id, 0) // the screen's answer (handled or not) varies by item; the test looks at what it did
    }

    /** Out of a selection the toolbar is the chat's own again: the contact's name, the call buttons, no message actions. */
    private fun assertChatToolbar(chat: AppCompatActivity, after: String) {
        SignedIn.until("the contact's name and the chat's menu after $after", 10) {
            title(chat) == "Bob Peer" && shownItems(chat) == setOf(R.id.launch_voip_call, R.id.launch_video_call)
        }
    }

    /** The contrast of [text] on its bubble's fill, both under the bubble's selection veil (its foreground) when it has one. */
    private fun contrast(row: MessageViewHolder2, text: TextView): Double {
        fun color(d: android.graphics.drawable.Drawable?) = (d as? android.graphics.drawable.GradientDrawable)?.color?.defaultColor
        val veil = color(row.bubble.foreground) ?: android.graphics.Color.TRANSPARENT
        return ColorUtils.calculateContrast(ColorUtils.compositeColors(veil, text.currentTextColor), ColorUtils.compositeColors(veil, color(row.bubble.background)!!))
    }

    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The open chat shows the server's ack, Bob's delivery and his read (J15); leaving a selection (Back, Copy, an
     * edit sent, Reply) gives the toolbar the contact's name and the chat's menu back (J8).
     */
    @Test
    fun aChatShowsItsHistorySendsToThePeerShowsTheReplyAndAnEdit() {
        val bob = OlmPeer("Bob Peer")
        // the portal lets a message be edited for 15 minutes (without the setting, no message offers Edit), for each hello of the test
        SignedIn.servers().policy.addProperty("editable_message_time_minutes", 15)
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
        assertChatToolbar(chat, "opening the chat")

        chat.composeEditText.setText("   ")
        chat.actionButtonLayout.performClick()
        chat.composeEditText.setText("hello bob")
        chat.actionButtonLayout.performClick()
        SignedIn.until("the message in the list") { shown(list) == listOf("earlier from bob", "hello bob") }
        val sent = bob.awaitText("hello bob")
        // the open chat shows it sent once the server acks it
        SignedIn.until("the bubble shows it sent") { status(list, 1) != app.getString(R.string.msg_status_queued) }
        // Bob's device got it: the open chat shows it delivered, without a reopen
        bobSays(bob, me, DeliveryReceipt(sent.stanzaId))
        SignedIn.until("the bubble shows it delivered") { status(list, 1) == app.getString(R.string.msg_status_delivered) }

        val hi = bob.send(me, "hi ann")
        SignedIn.until("the reply in the list") { shown(list) == listOf("earlier from bob", "hello bob", "hi ann") }

        // a selection left with Back gives the chat its title and menu back
        longPress(list, 2)
        SignedIn.until("the selection's count and actions") { title(chat) == "1" && R.id.copy in shownItems(chat) }
        // the bubbles not selected are veiled, and their texts still read
        shown(list)
        (list.findViewHolderForAdapterPosition(1) as MessageViewHolder2).let { row ->
            assertTrue(row.bubble.foreground != null && contrast(row, row.itemView.findViewById(R.id.message_body)) >= 3.0)
        }
        chat.onBackPressed()
        assertChatToolbar(chat, "Back")

        // Copy, from the toolbar, ends the selection the same way
        longPress(list, 2)
        tap(chat, R.id.copy)
        assertChatToolbar(chat, "Copy")

        longPress(list, 1)
        tap(chat, R.id.edit)
        SignedIn.until("the message to edit in the field") { chat.composeEditText.text.toString() == "hello bob" }
        SignedIn.until("the title reads as an edit") { title(chat) == app.getString(R.string.edit_message) }
        chat.composeEditText.setText("hello bobby")
        chat.actionButtonLayout.performClick()
        SignedIn.until("the edit in the list") { shown(list) == listOf("earlier from bob", "hello bobby", "hi ann") }
        assertChatToolbar(chat, "the edit was sent")
        // Bob gets it as an edit of the message he has: the same stanza id, with the edit's time
        val edit = bob.awaitText("hello bobby")
        assertEquals(sent.stanzaId, edit.stanzaId)
        assertTrue(edit.toXML().toString().contains("messageEdit"))

        // a reply to Bob's message: the bubble quotes it, and Bob gets the quoted message's id as the thread
        longPress(list, 0)
        tap(chat, R.id.reply)
        SignedIn.until("the first reply preview") { chat.replyService.isReplying() }
        // Reply on another message: its preview replaces the first one
        longPress(list, 2)
        tap(chat, R.id.reply)
        SignedIn.until("the reply preview") { chat.replyService.replyId == hi.stanzaId }
        assertEquals(listOf("hi ann"), texts(chat.findViewById(R.id.reply_container)).filter { it == "hi ann" || it == "earlier from bob" })
        assertChatToolbar(chat, "Reply")
        chat.composeEditText.setText("yes bob")
        chat.actionButtonLayout.performClick()
        val yes = bob.awaitText("yes bob")
        assertEquals(hi.stanzaId, yes.thread)
        SignedIn.until("the quote in the bubble") {
            shown(list).lastOrNull() == "yes bob" && "hi ann" in texts(list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.reply_preview_container))
        }
        // Bob reads it: the open chat shows it read, without a reopen
        SignedIn.until("the reply shows it sent") { status(list, 3) != app.getString(R.string.msg_status_queued) }
        bobSays(bob, me, ReadExtension(Date(), yes.stanzaId, null))
        SignedIn.until("the reply shows it read") { status(list, 3) == app.getString(R.string.msg_status_read) }
        // its time and status stand apart ("09:54 Read") and read on the outgoing bubble, as its white text does
        (list.findViewHolderForAdapterPosition(3) as MessageViewHolder2).let { row ->
            val status = row.itemView.findViewById<TextView>(R.id.message_status)
            val time = row.itemView.findViewById<TextView>(R.id.message_status_time)
            assertTrue(status.left > time.right)
            listOf(status, time, row.itemView.findViewById<TextView>(R.id.message_body)).forEach { assertTrue(it.text.toString(), contrast(row, it) >= 4.0) }
        }
        // the message and its edit (one id) reached Bob once each, and the message is stored once
        assertEquals(2, bob.taken.count { it == sent.stanzaId })
        assertEquals(1, app.messageRepository.getAllByPacketId(sent.stanzaId).size)
    }

    /** The portal's edit window is for the test that set it only. */
    @After
    fun portalDefaults() {
        SignedIn.servers().policy.remove("editable_message_time_minutes")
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
