package com.fenvotor.saltim.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.testing.SignedIn
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * A group's info screen (issue 32), opened as the group chat's title opens it: it lists the
 * members; a member leaves and the group is no longer joined; an admin leaving is offered to
 * disband instead.
 */
@RunWith(RobolectricTestRunner::class)
class GroupInfoTest {

    @Test
    fun aMemberSeesTheMembersAndLeaves() {
        val me = SignedIn.signIn("Ann Example")
        val server = SignedIn.servers()
        val bob = server.enroll("Bob Peer")
        val carol = server.enroll("Carol Peer")
        server.createGroup(bob.jid, "Team", listOf(me, carol.jid))
        SignedIn.until("the group", 60) { DatabaseManager.getGroupDao().loadAll().any { it.name == "Team" } }
        val group = DatabaseManager.getGroupDao().loadAll().single { it.name == "Team" }

        val screen = open(group.jid)
        SignedIn.until("the members") { screen.findViewById<RecyclerView>(R.id.participants_recyclerview).adapter?.itemCount == 3 }
        screen.findViewById<View>(R.id.exitDisbandButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedIn.until("the group left") { DatabaseManager.getGroupDao().load(group.id).joined == false }
    }

    @Test
    fun anAdminLeavingIsOfferedToDisband() {
        val me = SignedIn.signIn("Ann Example")
        val carol = SignedIn.servers().enroll("Carol Peer")
        SignedIn.servers().createGroup(me, "Mine", listOf(carol.jid))
        SignedIn.until("the group", 60) { DatabaseManager.getGroupDao().loadAll().any { it.name == "Mine" } }
        val screen = open(DatabaseManager.getGroupDao().loadAll().single { it.name == "Mine" }.jid)
        screen.findViewById<View>(R.id.exitDisbandButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(screen.getString(R.string.disband), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(screen.getString(R.string.leave), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }

    /** GroupConversationActivity's title opens the info screen with this intent. */
    private fun open(jid: String) = Robolectric.buildActivity(GroupInfoActivity::class.java,
        Intent(SignedIn.app, GroupInfoActivity::class.java).putExtra("GROUP", jid)).setup().get()

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
