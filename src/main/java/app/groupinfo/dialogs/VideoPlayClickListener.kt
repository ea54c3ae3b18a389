package app.groupinfo.dialogs

import android.view.View
import app.chat.broadcast.BroadcastMessageAdapter2

/**
 * Type 1 is a broadcast video row: the play icon of a downloaded video opens it. A wrong holder
 * fails the cast.
 */
class VideoPlayClickListener(private val holder: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            1 -> with(holder as BroadcastMessageAdapter2.BroadcastImageVideoViewHolder) {
                fileService.openAttachment(itemView.context, attachment)
            }
        }
    }
}
