package app.chat

import android.accounts.AccountManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.account.AccountHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.google.gson.JsonParser
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

/** The XMPP connection (J5): logged in after sign-in, a stanza queued offline goes out on reconnect. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    @Test
    fun aStanzaQueuedWhileOfflineIsSentAfterTheAppReconnects() {
        val bob = SignedIn.peer("Bob")
        val received = LinkedBlockingQueue<String>()
        bob.connection.addAsyncStanzaListener(StanzaListener { received.add((it as Message).body ?: "") }, StanzaTypeFilter.MESSAGE)
        // a compliance policy turns on the resending of stored stanzas (velvator)
        val policy = SignedIn.servers().policy
        policy.add("compliance", JsonParser.parseString("{\"key\":\"k1\"}"))
        try {
            SignedIn.signIn("Ann")
        } finally {
            policy.remove("compliance")
        }
        val manager = app.stanzaSender!!
        manager.connection!!.disconnect()
        assertFalse(SaltIMApplication.AppHelper.isXmppConnected)

        manager.sendStanza(Message(JidCreate.entityBareFrom(bob.account.jid), "written offline").apply { type = Message.Type.chat })

        SignedIn.until("reconnect", 60) { manager.connection!!.isAuthenticated }
        SignedIn.until("resent", 30) { received.contains("written offline") }
        bob.connection.disconnect()
    }

    @Test
    fun aRefusedPasswordEndsTheConnectWorkAndTheRefusedHelloWipesTheApp() {
        SignedIn.signIn("Carl")
        val manager = app.stanzaSender!!
        manager.connection!!.disconnect()
        AccountManager.get(app).setPassword(AccountHelper.findAccount(app), "wrong")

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
