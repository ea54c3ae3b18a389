package com.fenvotor.saltim.conversation.ui.activity

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.contacts.MessagesFragment
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Date

/** The 1:1 conversation (issue 20): history, send to the peer, the peer's reply, an edit; a blank message is not sent. */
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

    /** WorkManager's network tracker started with the app: it hears a validated network only through its callback. */
    private fun online() {
        val net = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(caps).addCapability(c)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, caps)
        for (cb in shadowOf(net).networkCallbacks) cb.onCapabilitiesChanged(net.activeNetwork!!, caps)
    }

    @Test
    fun aChatShowsItsHistorySendsToThePeerShowsTheReplyAndAnEdit() {
        val bob = OlmPeer("Bob Peer")
        online()
        SignedIn.signIn("Ann Example")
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

        // the app is not available on its bare JID (see the note of issue 20): the peer answers its device
        bob.send(sent.from.toString(), "hi ann")
        SignedIn.until("the reply in the list") { shown(list) == listOf("earlier from bob", "hello bob", "hi ann") }

        chat.onMessageSelected(chat.conversationAdapter.conversationMessages[1])
        chat.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        SignedIn.until("the message to edit in the field") { chat.composeEditText.text.toString() == "hello bob" }
        chat.composeEditText.setText("hello bobby")
        chat.actionButtonLayout.performClick()
        SignedIn.until("the edit in the list") { shown(list) == listOf("earlier from bob", "hello bobby", "hi ann") }
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
