package app.groupinfo.dialogs

import android.view.View
import app.dialogs2.GroupLeaveDialog
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import fenvotor.com.saltim.R

/**
 * Type 0 is the group info's leave button: leaving (or, for an admin alone, disbanding, which the
 * button then says) is confirmed in the leave dialog. A wrong owner fails the cast.
 */
class ExitDisbandClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> with(owner as GroupInfoActivity) {
                GroupLeaveDialog(this, group!!, this, exitDisbandButtonText.text == resources.getString(R.string.disband))
            }
        }
    }
}
