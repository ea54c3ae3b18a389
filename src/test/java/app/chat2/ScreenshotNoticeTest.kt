/*
 * Checks screenshot notices in both directions between the signed-in app and an OlmPeer from the
 * message pipeline test. chatWithBob repeats that test's setup up to an open conversation, and
 * grants permission to read images before the chat is created. takeScreenshot then adds a file to
 * the screenshots folder and notifies the media store's observers, as the system would. The first
 * test waits for a gaction extension to reach the peer, then sends one back and looks for the
 * notice in the chat. The second removes the allow_screenshot policy, expects no notice, and
 * restores the policy in finally so later tests see it again.
 */
package app.chat2

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.chat.MessagePipelineTest.OlmPeer
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Screenshot notices (J40): a screenshot taken while a chat is open is told to the peer; the peer's notice shows in the chat. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotNoticeTest {

    /**
     * Builds and sets up the activity named by the intent's explicit component.
     */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Ann signed in with Bob in her roster; Bob writes, and Ann opens the chat from the notification. */
    private fun chatWithBob(): Pair<OlmPeer, Activity> {
        val me = SignedIn.signIn("Ann")
        val bob = OlmPeer(SignedIn.peer("Bob"))
        // Advances the main looper by 6 s so the roster sync scheduled after login runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        SignedIn.until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.jid } }
        // Leaves the main screen so the app is in the background when the message comes.
        SignedIn.next!!.pause().stop()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        bob.openSession(me)
        bob.send(app.stanzaSender!!.connection!!.user.toString(), "hi Ann")
        SignedIn.until("its notification") { notifications.allNotifications.isNotEmpty() }
        val launcher = open(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent)
        // Granted before the chat activity is created on the next line, so the permission is in
        // place from its start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        return bob to open(shadowOf(launcher).nextStartedActivity)
    }

    /** A new picture in the device's screenshots folder, as the system's screenshot adds it. */
    private fun takeScreenshot() {
        // Runs pending main-thread work first, so the chat has finished setting up before the
        // picture appears.
        shadowOf(Looper.getMainLooper()).idle()
        // The display name and relative path put the new row in Pictures/Screenshots/.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/")
        })!!
        app.contentResolver.notifyChange(uri, null) // as the platform's media store tells its observers
        // Runs any main-thread work the change notification queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aScreenshotIsToldToThePeerAndThePeersNoticeShowsInTheChat() {
        val (bob, chat) = chatWithBob()

        takeScreenshot()
        // Skips stanzas until one carries the gaction extension. A null poll after 30 s ends the
        // sequence, and first then throws NoSuchElementException.
        val notice = generateSequence { bob.inbox.poll(30, TimeUnit.SECONDS) }
            .first { it.hasExtension("gaction", "urn:xmpp:saltspace") }
        assertTrue(notice.getExtension<org.jivesoftware.smack.packet.ExtensionElement>("gaction", "urn:xmpp:saltspace").toXML().toString().contains("screenshot"))
        // Any later stanza with a body would mean the screenshot also went out as a second
        // message.
        assertNull("a second copy", generateSequence { bob.inbox.poll(3, TimeUnit.SECONDS) }.firstOrNull { it.body != null })

        // The body is empty, but send still Olm-encrypts it. The gaction of type screenshot with
        // count 1 is what the chat turns into the notice.
        bob.send(app.stanzaSender!!.connection!!.user.toString(), "", null,
            StandardExtensionElement.builder("gaction", "urn:xmpp:saltspace").addAttribute("type", "screenshot").addAttribute("count", "1").build())
        SignedIn.until("the notice in the chat") { texts(chat.window.decorView).any { it.toString() == "Bob took a screenshot" } }
    }

    @Test
    fun withScreenshotNoticesOffNothingIsSent() {
        SignedIn.servers().policy.remove("allow_screenshot")
        try {
            val (bob, _) = chatWithBob()
            // Drops what arrived before the screenshot, so only a stanza caused by it could match.
            bob.inbox.clear()
            takeScreenshot()
            // An absence cannot be awaited, so fixed waits give a notice time to arrive.
            Thread.sleep(2000)
            shadowOf(Looper.getMainLooper()).idle()
            // firstOrNull iterates the queue without removing anything.
            assertNull(bob.inbox.firstOrNull { it.hasExtension("gaction", "urn:xmpp:saltspace") })
        } finally {
            // Restores the policy with an empty object.
            SignedIn.servers().policy.add("allow_screenshot", com.google.gson.JsonObject())
        }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
