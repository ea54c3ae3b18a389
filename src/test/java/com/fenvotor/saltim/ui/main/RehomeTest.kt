package com.fenvotor.saltim.ui.main

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.testing.SignedIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.Permission
import java.util.Date

/**
 * Moving the account to a new domain: hello's broker_ixrolix action asks the user; on "Ok"
 * the app loads the new domain's profile from the broker, rewrites the stored JIDs to its XMPP host and
 * asks the user to restart; "Dismiss" reconnects with the new profile and ends the process.
 */
@RunWith(RobolectricTestRunner::class)
class RehomeTest {

    @Test
    fun aRehomeMovesTheStoredJidsAndTheConnectionToTheNewDomainsHost() {
        val server = SignedIn.servers()
        val bob = server.enroll("Bo Rehome")
        val me = SignedIn.signIn("Ann Rehome")
        SignedIn.until("the roster") { DatabaseManager.getContactDao().loadAll().any { it.jid == bob.jid } }
        DatabaseManager.getMessageDao().insert(Message2().apply {
            related_jid = bob.jid; body = "before the move"; outgoing = true; composed_time = Date(); created_time = Date(); packet_id = "rehome-1"
        })
        server.rehome(me, "MOVED", "127.0.0.1")

        // The main screen comes back to the front and says hello; the server's answer asks for the move.
        helloUntilAsked()
        button().performClick()
        SignedIn.until("the restart request", 60) { title() == "Process Complete!" }
        val moved = bob.jid.substringBefore("@") + "@127.0.0.1"
        assertEquals(moved, DatabaseManager.getContactDao().loadAll().single { it.jid.startsWith(bob.jid.substringBefore("@")) }.jid)
        assertEquals(moved, DatabaseManager.getMessageDao().loadAll().single { it.packet_id == "rehome-1" }.related_jid)

        // "Dismiss" reconnects with the new profile, then ends the process: kept here from ending the test's JVM.
        val app = SaltIMApplication.getInstance()
        val old = app.stanzaSender
        val exits = object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        System.setSecurityManager(exits)
        try {
            button().performClick()
            val ended = runCatching { shadowOf(Looper.getMainLooper()).idle() }.exceptionOrNull()
            assertEquals("exit 0", generateSequence(ended) { it.cause }.firstOrNull { it is SecurityException }?.message)
            SignedIn.until("XMPP login on the new host", 60) { app.stanzaSender !== old && app.stanzaSender?.connection?.isAuthenticated == true }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals("127.0.0.1", app.stanzaSender!!.connection!!.xmppServiceDomain.toString())
        assertEquals(me.substringBefore("@") + "@127.0.0.1", app.stanzaSender!!.connection!!.user.asBareJid().toString())
    }

    @Test
    fun aDomainTheBrokerDoesNotServeLeavesTheAccountWhereItIs() {
        val server = SignedIn.servers()
        val me = SignedIn.signIn("Al Stays")
        server.addAction(me, com.google.gson.JsonParser.parseString("{\"broker_ixrolix\":{\"domain\":\"NOWHERE\"}}").asJsonObject)
        helloUntilAsked()
        button().performClick()
        val end = System.currentTimeMillis() + 5000
        SignedIn.until("5 s for the broker's answer") { System.currentTimeMillis() > end }

        // meta.json answers 404: the profile is not applied and nothing is rewritten
        assertEquals("Re-Home", title())
        assertEquals("localhost", app.profile.AppConfig.getXmppHost())
        assertEquals(me, SaltIMApplication.AppHelper.myJid)
        assertEquals("localhost", SaltIMApplication.getInstance().stanzaSender!!.connection!!.xmppServiceDomain.toString())
    }

    /** The main screen comes back to the front (again every 3 s of real time, however slow the looper runs: a hello already under way takes no new action) until the server's answer asks for the move. */
    private fun helloUntilAsked() {
        var again = 0L
        SignedIn.until("the re-home request", 60) {
            if (System.currentTimeMillis() >= again) { again = System.currentTimeMillis() + 3000; SignedIn.next!!.pause().resume() }
            title() == "Re-Home"
        }
    }

    private fun title(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    private fun button() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
