package com.fenvotor.saltim.ui.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.testing.SignedIn
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A group's info screen, opened as the group chat's title opens it: it lists the
 * members; a member mutes it and leaves, and the group is no longer joined; an admin leaving is offered to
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
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.participants_recyclerview).visibility) // the list, not the empty state
        // the mute card offers the durations: eight hours is stored for the group
        screen.findViewById<View>(R.id.mute_card).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mute_eight_hours).performClick()
        assertEquals(28800000L, screen.muteService.getMuteStatus(group.jid)!!.duration)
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
        val screen = open(mine(me, carol.jid).jid)
        screen.findViewById<View>(R.id.exitDisbandButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(screen.getString(R.string.disband), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(screen.getString(R.string.leave), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }

    @Test
    fun anAdminRenamesTheGroupRemovesAMemberAndAddsOne() {
        val eve = SignedIn.servers().enroll("Eve Peer")
        val me = SignedIn.signIn("Ann Example")
        val carol = SignedIn.servers().enroll("Carol Peer")
        val dan = SignedIn.servers().enroll("Dan Peer")
        val group = mine(me, carol.jid, dan.jid)
        val screen = open(group.jid)

        // rename: the pencil opens the edit screen; an empty name is refused, a new one reaches the server and the group
        screen.findViewById<View>(R.id.editGroup).performClick()
        val edit = Robolectric.buildActivity(com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity::class.java,
            org.robolectric.Shadows.shadowOf(screen).nextStartedActivity).setup().get()
        SignedIn.until("the group in the edit screen") { edit.groupNameEt.text.toString() == "Mine" }
        edit.groupNameEt.setText("  ")
        edit.findViewById<View>(R.id.done).performClick()
        assertEquals(screen.getString(R.string.enter_group_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        edit.groupNameEt.setText("Ours")
        edit.findViewById<View>(R.id.done).performClick()
        SignedIn.until("the new name") { edit.isFinishing && DatabaseManager.getGroupDao().load(group.id).name == "Ours" }

        // remove: Carol's row offers Remove to the admin; the server's removed-member event takes her out of the group here
        memberRow(screen, "Carol Peer").performClick()
        val options = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val remove = (0 until options.listView.adapter.count).first { options.listView.adapter.getItem(it) == screen.getString(R.string.group_info_remove) }
        options.listView.performItemClick(null, remove, remove.toLong())
        SignedIn.until("Carol out of the group") {
            SignedIn.app.groupMemberRepository.getGroupMembers(group.jid).map { it.jid }.let { !it.contains(carol.jid) && it.contains(dan.jid) }
        }

        // add: the invite button offers the contacts not in the group; the picked one joins on the server and here
        SignedIn.until("Eve in the roster") { SignedIn.app.contactRepository.findContactByJid(eve.jid) != null }
        screen.findViewById<View>(R.id.invite_to_chat).performClick()
        val invite = Robolectric.buildActivity(GroupInviteSelectorActivity::class.java,
            org.robolectric.Shadows.shadowOf(screen).nextStartedActivity).setup().get()
        val contacts = invite.findViewById<android.widget.ListView>(R.id.contact_list)
        val i = (0 until contacts.adapter.count).first { contacts.adapter.getItem(it) == "Eve Peer" }
        contacts.performItemClick(contacts.adapter.getView(i, null, contacts), i, i.toLong())
        invite.findViewById<View>(R.id.invite_button).performClick()
        SignedIn.until("Eve in the group") { SignedIn.app.groupMemberRepository.getGroupMembers(group.jid).any { it.jid == eve.jid } }
        assertEquals(1, DatabaseManager.getGroupDao().loadAll().count { it.jid == group.jid })
    }

    @Test
    fun anAdminMakesAMemberAdminAndChangesThePicture() {
        val me = SignedIn.signIn("Ann Example")
        val carol = SignedIn.servers().enroll("Carol Peer")
        val group = mine(me, carol.jid)
        val screen = open(group.jid)

        // make admin: Carol's row offers it; the request changes the group's admins on the server
        memberRow(screen, "Carol Peer").performClick()
        val options = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val promote = (0 until options.listView.adapter.count).first { options.listView.adapter.getItem(it) == screen.getString(R.string.group_info_make_admin) }
        options.listView.performItemClick(null, promote, promote.toLong())
        SignedIn.until("Carol an admin on the server") { SignedIn.servers().groupAdmins(group.jid).contains(carol.jid) }

        // picture: the edit screen's avatar -> camera (asked for), then gallery -> crop -> the picked picture reaches the server and the stored group
        screen.findViewById<View>(R.id.editGroup).performClick()
        val edit = Robolectric.buildActivity(com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity::class.java,
            org.robolectric.Shadows.shadowOf(screen).nextStartedActivity).setup().get()
        SignedIn.until("the group in the edit screen") { edit.groupNameEt.text.toString() == "Mine" }
        val picture = java.io.File(SignedIn.app.cacheDir, "team.png")
        picture.outputStream().use { Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the camera, before it may be used: the explanation, then the system's request; once granted the camera opens
        edit.findViewById<View>(R.id.avatar).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0L)
        (ShadowDialog.getLatestDialog() as app.dialogs2.PermissionDialog).permissionButton.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle() // the dialog hands its dismissal to its listener through the main looper
        val request = shadowOf(edit).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(SignedIn.app).grantPermissions(Manifest.permission.CAMERA)
        edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).nextStartedActivityForResult.intent.action)

        shadowOf(SignedIn.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        edit.findViewById<View>(R.id.avatar).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1L)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val cropRequest = shadowOf(edit).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(Class.forName(cropRequest.intent.component!!.className) as Class<Activity>, cropRequest.intent).setup().get()
        shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        SignedIn.until("the picture stored") { DatabaseManager.getGroupDao().load(group.id).image != null }
        val stored = java.net.URL(DatabaseManager.getGroupDao().load(group.id).image).openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(640, stored.width) // the crop screen made it a square of at most 640
    }

    /** The member row showing this name, once laid out. */
    private fun memberRow(screen: android.app.Activity, name: String): View {
        val members = screen.findViewById<RecyclerView>(R.id.participants_recyclerview)
        var row: View? = null
        SignedIn.until("$name's row") {
            members.measure(0, 0); members.layout(0, 0, 1000, 3000)
            row = (0 until (members.adapter?.itemCount ?: 0)).mapNotNull { members.findViewHolderForAdapterPosition(it)?.itemView }.firstOrNull { text(it).contains(name) }
            row != null
        }
        return row!!
    }

    /** The texts of a row's text views. */
    private fun text(v: View): String = if (v is android.view.ViewGroup) (0 until v.childCount).joinToString(" ") { text(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""

    /** A group "Mine" that [me] makes on the server with [members], once it reaches the app. */
    private fun mine(me: String, vararg members: String): Group2 {
        SignedIn.servers().createGroup(me, "Mine", members.toList())
        SignedIn.until("the group", 60) { DatabaseManager.getGroupDao().loadAll().any { it.name == "Mine" } }
        return DatabaseManager.getGroupDao().loadAll().single { it.name == "Mine" }
    }

    /** GroupConversationActivity's title opens the info screen with this intent. */
    private fun open(jid: String) = Robolectric.buildActivity(GroupInfoActivity::class.java,
        Intent(SignedIn.app, GroupInfoActivity::class.java).putExtra("GROUP", jid)).setup().get()

    companion object {
        @BeforeClass @JvmStatic fun servers() { SignedIn.servers() }
    }
}
