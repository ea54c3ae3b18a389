/*
 * Reads the group and the preferences from the screen on each tap, so a change to either applies
 * at once; both branches only start an activity.
 */
package app.groupinfo.dialogs

import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity

/**
 * The group screen's export: to the document service when it is enabled, else the chat as a file
 * shared by e-mail.
 */
class ExportClickListener(private val activity: GroupInfoActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // With no group loaded, the tap does nothing.
        val group = activity.group ?: return
        if (activity.preferences.isIManageEnabled) {
            activity.startActivity(Intent(activity, IManageHostActivity::class.java).putExtra("JID", group.jid))
        } else {
            // A null export ends the tap without any message.
            val file = activity.callManager.exportChat(activity, group.jid) ?: return
            // getUriForFile turns the file into a content URI under the app's file provider
            // authority so the e-mail app can read it; the file must lie in a path that this
            // provider declares.
            activity.startActivity(
                AttachmentUtils.getEmailIntentWithAttachment(
                    activity,
                    FileProvider.getUriForFile(activity, "fenvotor.com.saltim.fileprovider", file),
                    group.name
                )
            )
        }
    }
}
