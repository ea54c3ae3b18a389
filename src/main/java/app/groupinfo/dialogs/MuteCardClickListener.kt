package app.groupinfo.dialogs

import android.view.View
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/**
 * Click listener shared by two screens; [type] tells which one [owner] is. Type 0 is the group
 * info's mute card: it offers the mute durations, answered to the screen. Type 1 is the remove
 * button of a new post's attachment row. A mismatched owner throws on the cast.
 */
class MuteCardClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> with(owner as GroupInfoActivity) {
                muteChatsDialog.callback = this
                muteChatsDialog.show()
            }
            1 -> (owner as NewBroadcastPostActivity.AttachmentViewHolder).removeListener.onRemoveAttachment()
        }
    }
}
