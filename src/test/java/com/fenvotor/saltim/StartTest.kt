package com.fenvotor.saltim

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import androidx.work.WorkManager
import app.events.BroadcastEvents
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.LockScreenActivity
import com.fenvotor.saltim.ui.activities.SendFileActivity
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/**
 * The program starts as Android starts it: the manifest's application, then the launcher intent;
 * each screen is opened from the intent the one before it started. Run alone (README), it saves
 * the screen shown to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    private val app = RuntimeEnvironment.getApplication() as SaltIMApplication
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun open(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /** The screen the launcher opens for this intent, as Android would open it; then the user leaves. */
    private fun routed(intent: Intent, look: (Activity) -> Unit = {}): Class<*> {
        val launcher = open(intent)
        val screen = open(shadowOf(launcher.get()).nextStartedActivity)
        look(screen.get())
        screen.pause().stop().destroy()
        launcher.pause().stop().destroy()
        return screen.get().javaClass
    }

    private fun launcherIntent() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun aFreshStartShowsTheSignInScreen() {
        shadowOf(Looper.getMainLooper()).idle()
        // the start bound the call and conference services, made the channels, queued the sweep
        assertNotNull(app.callManager)
        assertNotNull(app.conferenceManager)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("msg_notifications"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("updateAttachments").get().size)

        assertEquals(SaltAuthenticatorActivity::class.java, routed(launcherIntent(), ::screenshot))
    }

    /** The account as sign-in stores it, for the domain the broker serves; its profile loads as at start. */
    private fun signIn() {
        AccountManager.get(app).addAccountExplicitly(Account("ann", app.getString(R.string.account_id)), "secret",
            Bundle().apply { putString("PROFILE", DOMAIN); putString("key", DOMAIN) })
        prefs.edit().putBoolean("setup_complete", true)
            .putBoolean("messages_enabled", true).putBoolean("broadcasts_enabled", true).commit()
        app.loadProfile()
        for (i in 0..100) if (prefs.getString("XMPP_HOST", "")!!.isEmpty()) Thread.sleep(50).also { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(backend.xmppHost, prefs.getString("XMPP_HOST", ""))
    }

    @Test
    fun withAnAccountTheMainScreenShowsAndANotificationOpensItsConversation() {
        signIn()

        assertEquals(MainActivity::class.java, routed(launcherIntent()))

        // messages arrive while the app is in the background: their notifications open the conversation
        val groups = DatabaseManager.getGroupDao()
        for ((jid, channel) in listOf("team@conference.localhost" to false, "news@conference.localhost" to true)) {
            groups.insert(Group2().apply { this.jid = jid; name = jid; broadcast = channel; joined = true; admin = false; disbanded = false })
        }
        assertEquals(SingleConversationActivity::class.java,
            routed(notified(BroadcastEvents.MessageReceivedEvent(message("bob@localhost", null)))))
        assertEquals(GroupConversationActivity::class.java,
            routed(notified(BroadcastEvents.MessageReceivedEvent(message("bob@localhost", "team@conference.localhost")))))
        assertEquals(BroadcastChannelActivity::class.java, routed(notified(BroadcastEvents.BroadcastAddedEvent(
            BroadcastMessage().apply { groupJid = "news@conference.localhost"; from = "bob@localhost"; severity = 0 }))))
    }

    @Test
    fun aSetPinShowsTheLockScreenFirst() {
        signIn()
        prefs.edit().putBoolean("pin_enabled", true).commit()

        assertEquals(LockScreenActivity::class.java, routed(launcherIntent()))
    }

    @Test
    fun aSharedFileGoesToTheSendScreenAndOneThatCannotBeReadOpensNothing() {
        signIn()
        val file = File(app.cacheDir, "notes.txt").apply { writeText("minutes") }
        var sent: Intent? = null
        routed(share(Uri.fromFile(file))) { sent = it.intent }
        assertEquals(SendFileActivity::class.java.name, sent!!.component!!.className)
        assertEquals("minutes", File(sent!!.getStringExtra("FILE_PATH_TO_SEND")!!).readText())

        val launcher = open(share(Uri.fromFile(File(app.cacheDir, "gone.txt"))))

        assertNull(shadowOf(launcher.get()).nextStartedActivity)
        assertEquals(app.getString(R.string.file_load_failed), ShadowToast.getTextOfLatestToast())
    }

    private fun share(uri: Uri) = Intent(Intent.ACTION_SEND).setClassName(app, launcherIntent().component!!.className)
        .putExtra(Intent.EXTRA_STREAM, uri)

    /** An incoming message, stored as the message handler stores it before it tells the app. */
    private fun message(from: String, group: String?) = Message2().apply {
        packet_id = Message2.getNewPacketId(); related_jid = from; group_jid = group; body = "hi"
        outgoing = false; group_event = false; sent_time = Date()
    }.also { app.messageRepository.saveMessage(it) }

    /** The intent of the notification the app raises for this event (posted as the message handlers post it). */
    private fun notified(event: Any): Intent {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = notifications.allNotifications.toSet()
        EventBus.getDefault().post(event)
        return shadowOf((notifications.allNotifications - before).single().contentIntent).savedIntent
    }

    private fun screenshot(screen: Activity) {
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").apply { parentFile.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Shown: ${screen.javaClass.name} (screenshot target/start-screen.png)")
    }

    companion object {
        const val DOMAIN = "LOCAL"
        private val backend get() = SignedIn.servers()

        /** The app's servers (stubs/backend) on this machine, shared by the test classes (the JVM's TLS trusts their
         * certificate from the first connection on); the broker setting points at them. */
        @BeforeClass @JvmStatic
        fun startServers() { SignedIn.servers() }
    }
}
