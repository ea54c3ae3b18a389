/*
 * Runs three end-to-end scenarios against the servers that SignedIn starts once for the class. In
 * the first, a stanza queued while offline reaches the peer exactly once. In the second, replies
 * typed offline under a compliance policy show in the chat and reach the peer once each. In the
 * third, a refused password fails the connect work and leads to the account's removal. Each test
 * drops the app's connection on purpose and then polls with SignedIn.until for the expected state.
 * Duplicates are ruled out by waiting a few more seconds inside runCatching, where a timeout is
 * the expected outcome.
 */
package app.chat

import android.accounts.AccountManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.account.AccountHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.Chats
import com.fenvotor.saltim.testing.OlmPeer
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.google.gson.JsonParser
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

/** The XMPP connection (J5): logged in after sign-in, what is queued offline goes out once on reconnect. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    @Test
    fun aStanzaQueuedWhileOfflineIsSentOnceAfterTheAppReconnects() {
        val bob = SignedIn.peer("Bob")
        val received = LinkedBlockingQueue<String>()
        // The listener goes on Bob's connection before Ann signs in, so no message is missed; a
        // message without a body is recorded as an empty string.
        bob.connection.addAsyncStanzaListener(StanzaListener { received.add((it as Message).body ?: "") }, StanzaTypeFilter.MESSAGE)
        SignedIn.signIn("Ann")
        val manager = app.stanzaSender!!
        // The explicit disconnect makes the app's connected flag false, so the send below has to
        // go through the offline queue.
        manager.connection!!.disconnect()
        assertFalse(SaltIMApplication.AppHelper.isXmppConnected)

        manager.sendStanza(Message(JidCreate.entityBareFrom(bob.account.jid), "written offline").apply { type = Message.Type.chat })

        SignedIn.until("reconnect", 60) { manager.connection!!.isAuthenticated }
        // the unsent timer resends it once the reconnect has settled
        SignedIn.until("resent", 30) { received.contains("written offline") }
        // The timeout here is the expected result and is swallowed; this only gives a second copy
        // five seconds to show up before the count is checked.
        runCatching { SignedIn.until("a second copy", 5) { received.count { it == "written offline" } > 1 } }
        assertEquals(1, received.count { it == "written offline" })
        // Once sent, the stanza's row must be gone from the unsent table, or it could be sent
        // again later.
        assertEquals(0L, DatabaseManager.getUnsentStanzaDao().count())
        bob.connection.disconnect()
    }

    /** With velvator (a compliance key), two replies typed offline in a chat show there and reach the peer once each. */
    @Test
    fun repliesTypedOfflineWithVelvatorShowInTheChatAndGoOutOnce() {
        val bob = OlmPeer("Bob")
        val policy = SignedIn.servers().policy
        policy.add("compliance", JsonParser.parseString("{\"key\":\"k1\"}"))
        // The compliance key is in the policy only during sign-in; the finally removes it even if
        // sign-in throws, so it cannot leak into other tests.
        val me = try { Chats.signInWith("Ann", bob) } finally { policy.remove("compliance") }
        Chats.peerWrites(me, bob, "hi Ann")
        val chat = Chats.openFromNotification().get()
        // The connection drops after the chat is open and before anything is typed, so both
        // replies are composed offline.
        app.stanzaSender!!.connection!!.disconnect()
        for (text in listOf("Yes, until 18:00", "Gate B is closed")) {
            chat.composeEditText.setText(text)
            chat.actionButtonLayout.performClick()
        }
        SignedIn.until("the replies in the chat") {
            // The whole list is compared in order, which checks both that the offline replies show
            // and that they follow Bob's message.
            chat.conversationAdapter.conversationMessages.map { it.body } == listOf("hi Ann", "Yes, until 18:00", "Gate B is closed")
        }
        bob.awaitText("Yes, until 18:00", 60)
        bob.awaitText("Gate B is closed")
        runCatching { bob.awaitText("(anything more)", 5) } // five seconds more for a second copy
        // The received list equals its distinct version only if no text arrived twice.
        assertEquals(bob.taken.distinct(), bob.taken)
        bob.peer.connection.disconnect()
    }

    @Test
    fun aRefusedPasswordEndsTheConnectWorkAndTheRefusedHelloWipesTheApp() {
        SignedIn.signIn("Carl")
        val manager = app.stanzaSender!!
        manager.connection!!.disconnect()
        // The stored password is changed, so the next login attempt is refused by the server.
        AccountManager.get(app).setPassword(AccountHelper.findAccount(app), "wrong")

        // This send made while offline is what starts the reconnect work in this test.
        manager.sendStanza(Message(JidCreate.entityBareFrom("nobody@localhost"), "x"))

        val work = WorkManager.getInstance(app)
        SignedIn.until("the connect work ends", 60) {
            work.getWorkInfosForUniqueWork("connectAndAvailWork").get().any { it.state == WorkInfo.State.FAILED }
        }
        assertFalse(manager.connection!!.isAuthenticated)
        // the worker asks hello, Hawk-signed with the same password: the portal answers 401 Unauthorized
        SignedIn.until("the wipe") { AccountHelper.findAccount(app) == null }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
