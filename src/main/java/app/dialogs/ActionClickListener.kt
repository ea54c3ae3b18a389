/*
 * Runs one of two dialog actions chosen by type and ignores which button was pressed. Type 0 sets
 * the override_no_not_disturb_asked preference; any other value leaves the group whose jid owner
 * holds.
 */
package app.dialogs

import android.content.DialogInterface
import app.groupchat.GroupChatNetworkUtils
import com.fenvotor.saltim.db.Group2
import timber.log.Timber

class ActionClickListener(val owner: Any, private val type: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // owner must match the branch: a ContactDialogOwner for 0 and a Group2 otherwise, or the
        // cast throws.
        when (type) {
            0 -> (this.owner as ContactDialogOwner).preferenceService.putBoolean(
                "override_no_not_disturb_asked",
                true
            )
            else -> {
                Timber.i("GROUP-DISBAND: User has tapped 'leave'")
                GroupChatNetworkUtils.leaveGroupAsync(
                    (this.owner as Group2).jid
                )
            }
        }
    }
}
