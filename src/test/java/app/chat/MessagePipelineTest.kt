/*
 * Drives the signed-in app through real XMPP traffic from a peer that encrypts with Olm, and
 * checks what the app stores, notifies, reports to the portal and sends back. OlmPeer wraps a peer
 * connection. openSession claims one of the app's published one-time keys, and send and receive
 * carry encrypted text both ways; receive reads from an inbox queue that the connection's stanza
 * listener fills. annAndBob builds the shared start: the app signed in and in the background, with
 * the peer in its roster. replyToBob adds a conversation opened from the notification. Each test
 * then follows one path: inbound storage and notification, an answer on an unknown session, a
 * resent multicast, edits and burns, and receipts shown on the info screen.
 */
package app.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import fenvotor.com.saltim.R
import org.cryptonode.jncryptor.AES256JNCryptor
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The message pipelines (J13, J14) with end-to-end encryption (J12): a peer's Olm message reaches
 * the signed-in app, which decrypts, stores and announces it; a reply typed in the conversation
 * the notification opens goes out in the Olm form with the app's extensions.
 */
@RunWith(RobolectricTestRunner::class)
class MessagePipelineTest {

    /** A test's own peer: a plain Smack client that encrypts with the Olm stand-in as the app does. */
    class OlmPeer(val peer: SignedIn.Peer) {
        /**
         * The peer's long-lived Olm identity. openSession, the inbound branch of receive and the
         * error test all build sessions on this one account.
         */
        val account = OlmAccount()
        /**
         * Null until openSession, a direct assignment, or the first receive creates one; send
         * dereferences it with !!, so it must be set by then.
         */
        var session: OlmSession? = null
        /**
         * Filled on the connection's listener thread. receive and the tests poll it with timeouts,
         * so a message that never arrives fails the test instead of hanging it.
         */
        val inbox = LinkedBlockingQueue<Message>()
        val jid get() = peer.account.jid

        init {
            // Registered at construction, so anything the app sends afterwards lands in inbox. The
            // filter passes only Message stanzas, which is what makes the cast hold.
            peer.connection.addAsyncStanzaListener({ inbox.add(it as Message) }, { it is Message })
        }

        /** Its identity and one-time keys on the portal, as the app's hello publishes its own. */
        fun publishKeys(count: Int = 3) {
            // Generates count fresh keys. With the default of 3 on a new account, the portal gets
            // three entries numbered 1 to 3 below.
            account.generateOneTimeKeys(count)
            val identity = account.identityKeys()["curve25519"]!!
            val keys = JsonArray()
            // Each key gets a 1-based id (index 0 becomes id 1) and a signature made by the
            // account over the key string.
            account.oneTimeKeys()["curve25519"]!!.values.forEachIndexed { i, key ->
                keys.add(JsonObject().apply { addProperty("id", i + 1); addProperty("public_key", key); addProperty("signature", account.signMessage(key)) })
            }
            // Once marked, these keys no longer appear in oneTimeKeys(), so a later publishKeys
            // call uploads only new keys.
            account.markOneTimeKeysAsPublished()
            // Uploads the bundle the portal keeps per JID: the curve25519 identity key and its
            // signature, the ed25519 key under fingerprint_key, and the one-time key array.
            SignedIn.servers().putOneTimeKeys(jid, JsonObject().apply {
                addProperty("identity_key", identity); addProperty("identity_key_signature", account.signMessage(identity))
                addProperty("fingerprint_key", account.identityKeys()["ed25519"]); add("one_time_keys", keys)
            })
        }

        /** An outbound session on one of [to]'s one-time keys from the portal. */
        fun openSession(to: String) {
            // The !! fails the test when the portal returns no key for `to`.
            val keys = SignedIn.servers().takeOneTimeKey(to)!!
            // An outbound session to the recipient's identity key and the claimed one-time key.
            // Its messages are pre-key messages until the other side answers on it.
            session = OlmSession().apply {
                initOutboundSession(account, keys["identity_key"].asString, keys["one_time_key"].asJsonObject["public_key"].asString)
            }
        }

        /**
         * Encrypts text on the current session and sends it as a chat message. id, when given,
         * replaces the stanza id, which is how an edit reuses the id of the message it changes.
         * Each extra extension is appended after the olmsession one.
         */
        fun send(to: String, text: String, id: String? = null, vararg extensions: StandardExtensionElement): Message {
            val encrypted = session!!.encryptMessage(text)
            val message = Message(JidCreate.from(to), Message.Type.chat)
            if (id != null) message.stanzaId = id
            // The body is a 6-character tag followed by the ciphertext: ?OLM:P for a pre-key
            // message, ?OLM:M otherwise. receive reads the type back from the tag's last
            // character.
            message.body = (if (encrypted.mType == OlmMessage.MESSAGE_TYPE_PRE_KEY.toLong()) "?OLM:P" else "?OLM:M") + encrypted.mCipherText
            // Carries the session id and the stanza id. The stanza id is read after the optional
            // override above, so it matches the id actually sent.
            message.addExtension(StandardExtensionElement.builder("olmsession", "urn:xmpp:saltim:olmsession")
                .addAttribute("sessionId", session!!.sessionIdentifier()).addAttribute("stanzaId", message.stanzaId).build())
            extensions.forEach { message.addExtension(it) }
            peer.connection.sendStanza(message)
            return message
        }

        /** The next chat message with a body, and its text decrypted. */
        fun receive(): Pair<Message, String> {
            // Loops only to skip stanzas without a body; the first stanza that has a body ends the
            // loop.
            while (true) {
                // Waits up to 30 s for each stanza. A null poll means nothing came, and the test
                // fails with this message.
                val message = inbox.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("nothing reached the peer")
                val body = message.body ?: continue
                // Strips the 6-character tag and maps its last letter to the Olm type: P gives 0
                // (pre-key), anything else gives 1. Example: "?OLM:Mxyz" yields cipher text "xyz"
                // with type 1.
                val olm = OlmMessage().apply { mCipherText = body.substring(6); mType = if (body[5] == 'P') 0L else 1L }
                // With no session yet, the first incoming message must be a pre-key message, and
                // an inbound session is built from it on this account; later messages reuse that
                // session.
                if (session == null) session = OlmSession().apply { initInboundSession(account, olm.mCipherText) }
                return message to session!!.decryptMessage(olm)
            }
        }
    }

    /**
     * Builds the activity the intent names and takes it through setup(), which runs create, start
     * and resume. It needs an explicit component, as the notification and started-activity intents
     * here have.
     */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Ann signed in, Bob a contact in her roster (the roster sync runs 5 s after login). */
    private fun annAndBob(): Pair<String, OlmPeer> {
        // Returns the app's JID, which the tests pass to openSession to claim the app's one-time
        // keys.
        val me = SignedIn.signIn("Ann")
        val bob = OlmPeer(SignedIn.peer("Bob"))
        // Advances the main looper's clock by 6 s, so the roster sync scheduled 5 s after login
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        SignedIn.until("Bob in the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.jid } }
        SignedIn.next!!.pause().stop() // Ann leaves the main screen: the app is in the background
        return me to bob
    }

    /**
     * Collects the text of every TextView under view, depth-first in child order; the info-screen
     * check relies on this order.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, depth-first, whose text equals text exactly, or null when there
     * is none.
     */
    private fun viewWithText(view: android.view.View, text: String): android.view.View? = when {
        view is android.widget.TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    /** Bob writes; Ann opens the chat from its notification and replies; Bob gets the reply. */
    private fun replyToBob(me: String, bob: OlmPeer): Pair<Activity, Message> {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        bob.openSession(me)
        // Addressed to the connection's full JID (with resource), the same target the inbound test
        // explains.
        bob.send(app.stanzaSender!!.connection!!.user.toString(), "hi Ann")
        SignedIn.until("its notification") { notifications.allNotifications.isNotEmpty() }
        // Replays the notification's saved content intent. It opens a launcher activity, which in
        // turn starts the chat read on the next line.
        val launcher = open(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent)
        val chat = open(shadowOf(launcher).nextStartedActivity)
        chat.findViewById<EditText>(R.id.compose).setText("hello Bob")
        // Clicking the send container sends the composed text. The peer's receive then returns
        // that reply, and the decrypted text is dropped.
        chat.findViewById<android.view.View>(R.id.action_button_layout).performClick()
        return chat to bob.receive().first
    }

    /**
     * Sends a bodyless chat message whose only extension names an earlier stanza by id: received
     * in urn:xmpp:receipts is a delivery receipt, read in the app's namespace a read mark.
     */
    private fun receipt(bob: OlmPeer, element: String, namespace: String, id: String) =
        bob.peer.connection.sendStanza(Message(JidCreate.from(app.stanzaSender!!.connection!!.user), Message.Type.chat).apply {
            addExtension(StandardExtensionElement.builder(element, namespace).addAttribute("id", id).build())
        })

    @Test
    fun twoRepliesAreDeliveredTheFirstReadAndTheInfoListsBobWithMpop() {
        val (me, bob) = annAndBob()
        val (chat, reply) = replyToBob(me, bob)
        chat.findViewById<EditText>(R.id.compose).setText("see you at six")
        chat.findViewById<android.view.View>(R.id.action_button_layout).performClick()
        val second = bob.receive().first

        // Both replies get delivery receipts but only the first gets a read receipt, so the read
        // mark must land only on the message it names.
        for (sent in listOf(reply, second)) receipt(bob, "received", "urn:xmpp:receipts", sent.stanzaId)
        SignedIn.until("both delivered") { listOf("hello Bob", "see you at six").all { stored(it)?.delivered_time != null } }
        receipt(bob, "read", "urn:xmpp:saltim:read", reply.stanzaId)
        SignedIn.until("the first read") { stored("hello Bob")?.read_time != null }
        // each text is one row, and the chat keeps both
        assertEquals(listOf(1, 1), listOf("hello Bob", "see you at six").map { t -> DatabaseManager.getMessageDao().loadAll().count { it.body == t } })
        assertTrue(texts(chat.window.decorView).containsAll(listOf("hello Bob", "see you at six")))

        var bubble = viewWithText(chat.window.decorView, "hello Bob")
        // Climbs from the TextView to the nearest long-clickable ancestor, the bubble that opens
        // the context menu. If there is none, bubble ends up null and !! fails.
        while (bubble != null && !bubble.isLongClickable) bubble = bubble.parent as? android.view.View
        bubble!!.performLongClick()
        shadowOf(chat).clickMenuItem(R.id.info)
        val info = open(shadowOf(chat).nextStartedActivity)
        // the info screen lists Bob under "Read" (layout passes need the clock to move)
        SignedIn.until("Bob listed as read") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The last "Read" label must come before "Bob" in traversal order. ["Delivered",
            // "Read", "Bob"] passes; ["Read", "Bob", "Read"] fails, because lastIndexOf gives 2
            // and Bob is at 1.
            texts(info.window.decorView).let { it.contains("Bob") && it.lastIndexOf("Read") in 0 until it.indexOf("Bob") }
        }
    }

    /**
     * First stored message whose body equals text exactly, or null. Tests poll it through until
     * because storing happens after the stanza arrives.
     */
    private fun stored(text: String) = DatabaseManager.getMessageDao().loadAll().firstOrNull { it.body == text }

    @Test
    fun aPeersOlmMessageIsStoredAndNotifiedAndTheReplyGoesOutInOlmForm() {
        val (me, bob) = annAndBob()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The app's keys must be on the portal before bob.openSession(me) can claim one.
        SignedIn.until("the app's one-time keys on the portal") { SignedIn.servers().oneTimeKeyCount(me) > 0 }

        // commit writes at once, so the preview setting is in place before the message arrives.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notification_previews", true).commit()
        bob.openSession(me)
        // in the background the app says it is unavailable, so Prosody holds what is sent to its bare JID: Bob writes to its session
        val session = app.stanzaSender!!.connection!!.user.toString()
        val sent = bob.send(session, "hi Ann")
        SignedIn.until("the message stored") { stored("hi Ann") != null }
        // The row keys the conversation by the peer's bare JID (bob.jid), not by the full JID the
        // message was addressed to, and it keeps the sender's stanza id as packet_id.
        val message = stored("hi Ann")!!
        assertEquals(bob.jid, message.related_jid)
        assertEquals(sent.stanzaId, message.packet_id)
        assertEquals(false, message.outgoing)

        SignedIn.until("its notification") { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.last()
        assertEquals("msg_notifications", shown.channelId)
        // extractMessagingStyleFromNotification returns null for a notification without
        // MessagingStyle. single() requires exactly one message line.
        val preview = androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!.messages.single()
        assertEquals("Bob" to "hi Ann", preview.person!!.name.toString() to preview.text.toString())
        // the portal heard that the message was delivered and that its notification was raised
        SignedIn.until("the delivery and notification reports") { SignedIn.servers().pings(sent.stanzaId).size == 2 }
        // Each ping starts with its kind before ':'. The two kinds, delivery and notified, may
        // arrive in any order.
        assertEquals(setOf("delivery", "notified"), SignedIn.servers().pings(sent.stanzaId).map { it.substringBefore(':') }.toSet())
        val launcher = open(shadowOf(shown.contentIntent).savedIntent)
        val chat = open(shadowOf(launcher).nextStartedActivity)
        assertTrue(chat is SingleConversationActivity)

        chat.findViewById<EditText>(R.id.compose).setText("hello Bob")
        chat.findViewById<android.view.View>(R.id.action_button_layout).performClick()
        // The app answers on the session bob opened, so the reply is a normal ?OLM:M message, not
        // a pre-key one.
        val (reply, text) = bob.receive()
        assertEquals("hello Bob", text)
        // Keeps polling for 3 s at a time until a poll returns null. Any further stanza with a
        // body would be a second copy of the reply.
        assertNull("a second copy", generateSequence { bob.inbox.poll(3, TimeUnit.SECONDS) }.firstOrNull { it.body != null })
        assertTrue(reply.body.startsWith("?OLM:M"))
        assertNotNull(reply.getExtension("olmsession", "urn:xmpp:saltim:olmsession"))
        // The meta extension's XML must contain the app's JID.
        assertTrue(reply.getExtension<org.jivesoftware.smack.packet.ExtensionElement>("meta", "urn:xmpp:saltspace").toXML().toString().contains(me))
        SignedIn.until("the reply stored as sent") { stored("hello Bob")?.sent_time != null }
        // Exactly one row: marking the reply as sent updated its row instead of adding another.
        assertEquals(1, DatabaseManager.getMessageDao().loadAll().count { it.body == "hello Bob" })
    }

    @Test
    fun anOlmMessageOnASessionTheAppDoesNotHoldIsAnsweredWithAnOlmError() {
        val (_, bob) = annAndBob()
        // Bob writes on a session of his own that Ann never saw: a regular (not pre-key) Olm message
        bob.account.generateOneTimeKeys(1)
        val first = OlmSession().apply {
            initOutboundSession(bob.account, bob.account.identityKeys()["curve25519"]!!, bob.account.oneTimeKeys()["curve25519"]!!.values.first())
        }.encryptMessage("hello")
        // Building an inbound session from bob's own pre-key message gives a session that encrypts
        // normal (type 1) messages, under an id the app never saw.
        bob.session = OlmSession().apply { initInboundSession(bob.account, first.mCipherText) }
        val sent = bob.send(app.stanzaSender!!.connection!!.user.toString(), "lost")
        assertTrue(sent.body.startsWith("?OLM:M"))

        // Waits up to 30 s per poll and skips bodyless stanzas; the first body is the app's
        // answer.
        val error = generateSequence { bob.inbox.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no answer reached Bob") }.first { it.body != null }
        assertEquals("?OLM:E", error.body)
        // The answer's olmsession extension names the session the app could not decrypt.
        assertTrue(error.getExtension<org.jivesoftware.smack.packet.ExtensionElement>("olmsession", "urn:xmpp:saltim:olmsession")
            .toXML().toString().contains(bob.session!!.sessionIdentifier()))
        // The undecryptable message leaves no row behind.
        assertTrue(DatabaseManager.getMessageDao().loadAll().none { it.packet_id == sent.stanzaId })
    }

    @Test
    fun aMulticastMessageFromBobIsStoredOnce() {
        val (me, bob) = annAndBob()
        bob.openSession(me)
        val session = app.stanzaSender!!.connection!!.user.toString()
        // as the app itself writes: the text AES-encrypted with a fresh key, that key Olm-encrypted in Ann's address
        val key = java.util.UUID.randomUUID().toString()
        // This is the session's first message, so it is a pre-key message, which matches the
        // ?OLM:P tag added below.
        val olmKey = bob.session!!.encryptMessage(key)
        val message = Message(JidCreate.from(session), Message.Type.chat)
        // The body is the base64 of the JNCryptor ciphertext of the text, under the UUID password.
        message.body = java.util.Base64.getEncoder().encodeToString(AES256JNCryptor().encryptData("hi from Bob's phone".toByteArray(), key.toCharArray()))
        // A single address entry, for the app's JID, carries the Olm-encrypted key. The stanza has
        // no olmsession extension.
        message.addExtension(StandardExtensionElement.builder("addresses", "http://jabber.org/protocol/address")
            .addElement(StandardExtensionElement.builder("address", "http://jabber.org/protocol/address").addAttribute("jid", me)
                .addElement("key", "?OLM:P" + olmKey.mCipherText).build()).build())
        bob.peer.connection.sendStanza(message)
        SignedIn.until("the message stored") { stored("hi from Bob's phone") != null }
        assertEquals(bob.jid, stored("hi from Bob's phone")!!.related_jid)
        // the same stanza delivered again
        bob.peer.connection.sendStanza(message)
        // A fixed wait gives a second row, if one were made, time to appear before the count.
        Thread.sleep(3000)
        // The same stanza id is sent twice, so a count of 1 shows the resend was not stored.
        assertEquals(1, DatabaseManager.getMessageDao().loadAll().count { it.packet_id == message.stanzaId })
    }

    @Test
    fun anEditAndABurnFromBobChangeTheStoredMessage() {
        val (me, bob) = annAndBob()
        bob.openSession(me)
        val session = app.stanzaSender!!.connection!!.user.toString()
        val sent = bob.send(session, "hi Ann")
        SignedIn.until("the message stored") { stored("hi Ann") != null }
        // an edit is the same stanza id again, with the new text and the messageEdit extension
        bob.send(session, "hi Ann, again", sent.stanzaId,
            StandardExtensionElement.builder("messageEdit", "jabber:client").addAttribute("editedTime", "1765890000000").build())
        // The edit sets edited on the row that has the new text.
        SignedIn.until("the edit stored") { stored("hi Ann, again")?.edited == true }
        assertEquals(sent.stanzaId, stored("hi Ann, again")!!.packet_id)
        // The old text is gone: the edit rewrote the existing row instead of adding one.
        assertEquals(null, stored("hi Ann"))

        // A bodyless, unencrypted message whose burn extension names the stanza id to remove.
        bob.peer.connection.sendStanza(Message(JidCreate.from(session), Message.Type.chat).apply {
            addExtension(StandardExtensionElement.builder("burn", "urn:xmpp:saltim:burn").addAttribute("messageId", sent.stanzaId).build())
        })
        SignedIn.until("the message burnt") { DatabaseManager.getMessageDao().loadAll().none { it.packet_id == sent.stanzaId } }
    }

    companion object {
        /**
         * Starts the shared servers once before any test in the class; SignedIn.servers() is
         * called only for that effect.
         */
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
