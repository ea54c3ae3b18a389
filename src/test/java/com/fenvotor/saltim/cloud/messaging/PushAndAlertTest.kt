package com.fenvotor.saltim.cloud.messaging

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import app.chat.ConnectionDestroyer
import app.chat.JidFormatter
import app.profile.MuteStatus
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.google.firebase.messaging.FirebaseMessaging
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.olm.OlmSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/**
 * Push wake-up and token sync (J28), and the mute and critical-alert rules of message
 * notifications (J27; the plain notification is in MessagePipelineTest).
 */
@RunWith(RobolectricTestRunner::class)
class PushAndAlertTest {

    /** Starts the app's cloud messaging service with [intent] as the platform does: the service the manifest gives MESSAGING_EVENT. */
    private fun deliver(intent: Intent) {
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(found.name) as Class<Service>, intent.setClassName(app, found.name)).create().startCommand(0, 1)
    }

    @Test
    fun aNewTokenReachesThePortalAndAPushReconnectsTheDisconnectedApp() {
        val me = SignedIn.signIn("Ann")
        fun portalToken() = SignedIn.servers().gcmToken(me)?.get("token")?.asString
        val token = FirebaseMessaging.getInstance().token.result
        // the main screen, opened once the account exists, syncs the token
        SignedIn.until("the token on the portal") { portalToken() == token }
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "renewed"))
        SignedIn.until("the new token on the portal") { portalToken() == "renewed" }
        assertEquals(app.packageName, SignedIn.servers().gcmToken(me)!!["name"].asString)
        // as at the next start: the profile loads, the account is verified and the app says hello with its token
        app.loadProfile()
        SignedIn.until("the verified hello's token on the portal") { portalToken() == token }

        // the app drops its connection as its background disconnect timer does (TimeoutDisconnectManager)
        ConnectionDestroyer(app.stanzaSender!!).run()
        SignedIn.until("disconnected") { app.stanzaSender!!.connection?.isAuthenticated != true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(app.stanzaSender!!.connection?.isAuthenticated != true)

        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("tag", "wake").putExtra("google.message_id", "m1"))
        SignedIn.until("logged in again", 60) { app.stanzaSender!!.connection?.isAuthenticated == true }
        assertEquals(token, JidFormatter.fcmToken)
    }

    @Test
    fun aMutedContactRaisesNoNotificationUnlessItsMessageIsCriticalWhichGoesOnTheAlertChannel() {
        val bob = OlmPeer("Bob")
        val me = SignedIn.signIn("Ann")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        SignedIn.until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.jid } }
        SignedIn.until("the app's one-time keys on the portal") { SignedIn.servers().oneTimeKeyCount(me) > 0 }
        SignedIn.next!!.pause().stop() // the app goes to the background
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.notificationService.senderNameResolver.muteSettings.setMuteStatus(bob.jid, MuteStatus(8 * 3600 * 1000L))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationPolicyAccessGranted(true)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT

        val keys = SignedIn.servers().takeOneTimeKey(me)!!
        bob.session = OlmSession().apply { initOutboundSession(bob.olm, keys["identity_key"].asString, keys["one_time_key"].asJsonObject["public_key"].asString) }
        val ann = app.stanzaSender!!.connection!!.user.asBareJid().toString()
        fun stored(text: String) = DatabaseManager.getMessageDao().loadAll().firstOrNull { it.body == text }
        val muted = bob.send(ann, "muted hello")
        SignedIn.until("the muted message stored") { stored("muted hello") != null }
        val critical = bob.send(ann, "fire drill", StandardExtensionElement.builder("meta", "urn:xmpp:saltspace")
            .addAttribute("correlationId", UUID.randomUUID().toString()).addAttribute("handle", "bob").addAttribute("critical", "true").build())
        SignedIn.until("the alert and its report") { SignedIn.servers().pings(critical.stanzaId).any { it.startsWith("notified") } }
        assertTrue(stored("fire drill")!!.critical)
        assertEquals(listOf("bc_alert_channel_name"), notifications.allNotifications.map { it.channelId })
        // the muted message was stored and reported delivered, but raised no notification
        assertTrue(SignedIn.servers().pings(muted.stanzaId).none { it.startsWith("notified") })
        // through do-not-disturb: the ringer is turned back on for the alert
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        app.timeoutDisconnectService.cancelDisconnectTimeout() // its 60 s background timer must not outlive the test
    }

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
