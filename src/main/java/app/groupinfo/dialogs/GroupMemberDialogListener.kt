/*
 * Each tap is resolved by comparing the tapped label with the screen's localized strings, then
 * acts through the group screen's services or the group network helpers. A call may wait for
 * permissions through the screen's pendingCallContact. Removal runs on a short-lived background
 * thread, and admin changes go through the shared group sync instance.
 */
package app.groupinfo.dialogs

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import app.chat2.ChatHelpers
import app.groupchat.ChangeMembersTask
import app.groupchat.GroupChatNetworkUtils
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import fenvotor.com.saltim.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * A group member's options on the group screen: view the contact, message or call them, and for
 * admins remove them or change their admin role. [options] holds the entries shown, so the tapped
 * position maps back to its action.
 */
class GroupMemberDialogListener(
    private val options: ArrayList<String>,
    private val activity: GroupInfoActivity,
    private val member: GroupMember,
    private val contact: Contact?,
    private val group: Group2?,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Matching by label means the options must be built from these same strings; a label that
        // matches none of them does nothing.
        when (options[which]) {
            activity.getString(R.string.group_info_view) -> ContactInfoActivity.start(activity, member.jid)
            activity.getString(R.string.group_info_message) ->
                activity.startActivity(Intent(activity, SingleConversationActivity::class.java).putExtra("EXTRA_JID", member.jid))
            // Without a contact the call option does nothing.
            activity.getString(R.string.group_info_call) -> contact?.let {
                if (activity.permissionService.hasAllCallPermissions()) {
                    ChatHelpers.startCall2(activity, it, false)
                } else {
                    // The call starts once the permissions are granted.
                    activity.pendingCallContact = it
                    activity.permissionService.requestCallPermissions(activity)
                }
            }
            activity.getString(R.string.group_info_remove) -> group?.let {
                // The body sent is {"members":[{"jid":...}]}, listing only this member.
                val body = JSONObject().put("members", JSONArray().put(JSONObject().put("jid", member.jid)))
                val thread = HandlerThread("remove-members")
                thread.start()
                Handler(thread.looper).post(ChangeMembersTask(StringBuilder(body.toString()), it.jid, false))
                // quitSafely still delivers the task already posted and then ends the thread, so
                // each removal runs on its own thread.
                thread.quitSafely()
            }
            // true adds the admin role, and false in the next branch removes it; both pass the
            // group's jid, or null when no group is known.
            activity.getString(R.string.group_info_make_admin) ->
                GroupChatNetworkUtils.GroupDbSync.instance.addAdminsAsync(group?.jid, arrayListOf(member.jid), true)
            activity.getString(R.string.group_info_remove_admin) ->
                GroupChatNetworkUtils.GroupDbSync.instance.addAdminsAsync(group?.jid, arrayListOf(member.jid), false)
        }
    }
}
