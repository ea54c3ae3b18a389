package app.groupinfo.dialogs

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity

/** The invite buttons of the group screen: pick contacts to add to the group. */
class InviteClickListener(private val activity: GroupInfoActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val group = activity.group ?: return
        activity.startActivity(Intent(activity, GroupInviteSelectorActivity::class.java).putExtra("GROUP", group.jid))
    }
}
