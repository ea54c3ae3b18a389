package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import app.contacts.MessagesFragment
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import permission.PermissionChecker
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A broadcast channel (issue 28): the broadcasts tab lists the channel the server holds; its
 * screen's button opens the post screen, which refuses a post without a headline; a post with a
 * headline, text and severity reaches the channel's member and shows in the channel; the post's
 * menu edits it (keeping its severity), shows who read it and burns it. A member's critical alert
 * sounds through do-not-disturb, and its notification opens the channel.
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastChannelTest {

    @Test
    fun aPostReachesTheChannelsMembers() {
        val me = SignedIn.signIn("Ann Example")
        val bob = SignedIn.peer("Bob Peer")
        val received = CopyOnWriteArrayList<String>()
        bob.connection.addAsyncStanzaListener({ received.add(it.toXML().toString()) }, { it is Message })
        val channelId = SignedIn.servers().createChannel("News", listOf(me), listOf(bob.account.jid), listOf("WARNING", "ALERT", "ANNOUNCEMENT"))
        val channel = openChannel("News")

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
        assertTrue(alert, alert.contains("severity='WARNING'"))
        val text = ChannelKeyManager.decrypt(channelJid, Base64.getDecoder().decode(alert.substringAfter("<CipherValue>").substringBefore("</CipherValue>")))
        assertTrue(text, text.contains("Storm") && text.contains("Stay in"))
        assertEquals(1, DatabaseManager.getBroadcastMessageDao().loadAll().single().severity)
        SignedIn.until("the post in the channel") { channel.adapter.messages.any { it.headline == "Storm" } }
        assertTrue(post.isFinishing)

        // The post's menu: edit it, see who read it, burn it; each change reaches Bob.
        fun option(i: Int) {
            SignedIn.until("the post's row") { channel.adapter.messages.isNotEmpty() }
            val row = firstRow(channel)
            if (!row.performLongClick()) row.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
        }
        fun bobsCopy(type: String): String {
            SignedIn.until("Bob's $type") { received.any { "<alert" in it && type in decrypt(channelJid, it) } }
            return decrypt(channelJid, received.last { "<alert" in it })
        }
        received.clear()
        option(1)
        val edit = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        assertEquals("Storm", edit.findViewById<EditText>(R.id.etTitle).text.toString())
        edit.findViewById<EditText>(R.id.etTitle).setText("Storm over")
        edit.findViewById<View>(R.id.post_button).performClick()
        assertTrue(bobsCopy("<msgType>Update</msgType>").let { it.contains("Storm over") && it.contains("<severity>Warning</severity>") })
        val corr = DatabaseManager.getBroadcastMessageDao().loadAll().single().correlationId

        SignedIn.servers().markBroadcast(channelId, corr, bob.account.jid, "read")
        option(2)
        val info = Robolectric.buildActivity(BroadcastInfoActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        SignedIn.until("the statistics") { info.viewModel.stats.value != null }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val stats = androidx.databinding.DataBindingUtil.findBinding<app.databinding.BroadcastInfoBindingBase>(info.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))!!
        assertEquals("1", stats.readCountView.text.toString())
        info.finish()

        received.clear()
        option(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(bobsCopy("<msgType>Cancel</msgType>").contains("Storm over"))
        bob.connection.disconnect()
    }

    @Test
    fun aCriticalAlertSoundsThroughDoNotDisturb() {
        val me = SignedIn.signIn("Dee Member")
        val bob = SignedIn.peer("Bob Alerts")
        SignedIn.servers().createChannel("Alerts", listOf(bob.account.jid), listOf(me), listOf("ANNOUNCEMENT", "WARNING", "ALERT"))
        SignedIn.until("the channel") { DatabaseManager.getGroupDao().loadAll().any { it.broadcast && it.name == "Alerts" } }
        val channelJid = DatabaseManager.getGroupDao().loadAll().single { it.name == "Alerts" }.jid
        val notifications = SignedIn.app.getSystemService(NotificationManager::class.java)
        val audio = SignedIn.app.getSystemService(AudioManager::class.java)
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)

        // Bob's critical alert, as the channel's server relays it: CAP info encrypted with the channel's key.
        val info = "<info><headline>Fire</headline><sender>${bob.account.jid}</sender><senderName>Bob Alerts</senderName>" +
            "<description>Leave now</description><severity>ALERT</severity></info><msgType>Alert</msgType>"
        val alert = "<alert xmlns='http://www.incident.com/cap/1.0' channel='$channelJid' severity='ALERT'><identifier>fire-1</identifier>" +
            "<EncryptedData><CipherData><CipherValue>${ChannelKeyManager.encrypt(channelJid, info.toByteArray())}</CipherValue></CipherData></EncryptedData></alert>"
        bob.connection.sendStanza(Message(SignedIn.app.stanzaSender!!.connection!!.user, Message.Type.chat).apply {
            addExtension(object : ExtensionElement {
                override fun getElementName() = "alert"
                override fun getNamespace() = "http://www.incident.com/cap/1.0"
                override fun toXML(): CharSequence = alert
            })
        })
        SignedIn.until("the alert's notification") { shadowOf(notifications).getNotification(10) != null }
        val shown = shadowOf(notifications).getNotification(10)
        assertEquals("bc_alert_channel_name", shown.channelId)
        assertEquals(Notification.CATEGORY_ALARM, shown.category)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        assertEquals(2, DatabaseManager.getBroadcastMessageDao().loadAll().single().severity)
        // a tap on the notification opens the channel
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
        val opened = shadowOf(launcher.get()).nextStartedActivity
        assertEquals(BroadcastChannelActivity::class.java.name to channelJid, opened.component!!.className to opened.getStringExtra("EXTRA_JID"))
        bob.connection.disconnect()
    }

    @Test
    fun aVoicePostPlaysToItsEnd() {
        val me = SignedIn.signIn("Eve Poster")
        val bob = SignedIn.peer("Bob Listener")
        SignedIn.servers().createChannel("Voices", listOf(me), listOf(bob.account.jid), listOf("ANNOUNCEMENT"))
        val channel = openChannel("Voices")
        channel.findViewById<View>(R.id.fab).performClick()
        val post = Robolectric.buildActivity(NewBroadcastPostActivity::class.java, shadowOf(channel).nextStartedActivity).setup().get()
        shadowOf(SignedIn.app).grantPermissions(*PermissionChecker.getStoragePermissions())
        post.findViewById<View>(R.id.files_button).performClick()
        val voice = File(SignedIn.app.cacheDir, "voice.mp3").apply { writeBytes(ByteArray(4000) { (it % 251).toByte() }) }
        shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(voice)))
        post.findViewById<EditText>(R.id.etTitle).setText("Listen")
        post.findViewById<View>(R.id.post_button).performClick()
        SignedIn.until("the voice post's row") { channel.adapter.messages.any { it.headline == "Listen" } }

        // play: the channel's player starts; at the end of the (one-second) recording the row's button shows play again
        var play: ImageButton? = null
        SignedIn.until("the play button") { play = firstRow(channel).findViewById(R.id.play_pause_button); play!!.visibility == View.VISIBLE }
        play!!.performClick()
        assertTrue(channel.adapter.mediaPlayer!!.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(channel.adapter.mediaPlayer!!.isPlaying)
        assertEquals(R.drawable.ic_play_light, shadowOf(play!!.drawable).createdFromResId)
        bob.connection.disconnect()
    }

    /** The launcher, the main screen's broadcasts tab, then the channel [name]'s row. */
    private fun openChannel(name: String): BroadcastChannelActivity {
        SignedIn.until("the channel") { DatabaseManager.getGroupDao().loadAll().any { it.broadcast && it.name == name } }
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
        return Robolectric.buildActivity(BroadcastChannelActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The channel's first row, laid out. */
    private fun firstRow(channel: BroadcastChannelActivity): View {
        val rows = channel.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.broadcast_recycler)
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 1000)
        return rows.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun decrypt(channelJid: String, alert: String): String = ChannelKeyManager.decrypt(channelJid,
        Base64.getDecoder().decode(alert.substringAfter("<CipherValue>").substringBefore("</CipherValue>")))

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
