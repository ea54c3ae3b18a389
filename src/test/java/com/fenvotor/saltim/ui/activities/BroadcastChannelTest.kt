package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import app.contacts.MessagesFragment
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A broadcast channel (issue 28): the broadcasts tab lists the channel the server holds; its
 * screen's button opens the post screen, which refuses a post without a headline; a post with a
 * headline, text and severity reaches the channel's member and shows in the channel.
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastChannelTest {

    @Test
    fun aPostReachesTheChannelsMembers() {
        val me = SignedIn.signIn("Ann Example")
        val bob = SignedIn.peer("Bob Peer")
        val received = CopyOnWriteArrayList<String>()
        bob.connection.addAsyncStanzaListener({ received.add(it.toXML().toString()) }, { it is Message })
        SignedIn.servers().createChannel("News", listOf(me), listOf(bob.account.jid), listOf("ANNOUNCEMENT", "WARNING", "ALERT"))
        SignedIn.until("the channel") { DatabaseManager.getGroupDao().loadAll().any { it.broadcast && it.name == "News" } }

        val launch = SignedIn.app.packageManager.getLaunchIntentForPackage(SignedIn.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup().get()
        main.bottomNavigationView.selectedItemId = R.id.broadcasts_tab
        SignedIn.until("the broadcasts tab") { (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as? MessagesFragment)?.adapter?.itemCount == 1 }
        val list = (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as MessagesFragment).messagesRecycler
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val channel = Robolectric.buildActivity(BroadcastChannelActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        channel.findViewById<View>(R.id.fab).performClick()
        val post = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        post.findViewById<View>(R.id.post_button).performClick()
        assertEquals(post.getString(R.string.bc_headline_required), ShadowToast.getTextOfLatestToast())

        post.findViewById<EditText>(R.id.etTitle).setText("Storm")
        post.findViewById<EditText>(R.id.etBody).setText("Stay in")
        post.findViewById<Spinner>(R.id.severity_spinner).setSelection(1)
        post.findViewById<View>(R.id.post_button).performClick()
        // Bob's copy is the CAP alert encrypted with the channel's key (which the app holds too).
        SignedIn.until("Bob's copy") { received.any { "<alert" in it } }
        val alert = received.first { "<alert" in it }
        val channelJid = DatabaseManager.getGroupDao().loadAll().single { it.name == "News" }.jid
        assertTrue(alert.contains("severity='WARNING'"))
        val text = ChannelKeyManager.decrypt(channelJid, Base64.getDecoder().decode(alert.substringAfter("<CipherValue>").substringBefore("</CipherValue>")))
        assertTrue(text, text.contains("Storm") && text.contains("Stay in"))
        assertEquals(1, DatabaseManager.getBroadcastMessageDao().loadAll().single().severity)
        SignedIn.until("the post in the channel") { channel.adapter.messages.any { it.headline == "Storm" } }
        assertTrue(post.isFinishing)
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
