package app.conversation.callbacks

import android.view.View
import app.chat.broadcast.BroadcastMessageAdapter2

/**
 * Click listener of a list row; [type] selects the row's kind. Type 2 is a broadcast post: the tap
 * opens the post's options for the message the adapter shows at the row's position, read at click
 * time. A wrong holder fails the cast.
 */
class RowClickListener(private val holder: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            2 -> with(holder as BroadcastMessageAdapter2.BroadcastMessageViewHolder) {
                showOptionsDialog(itemView, (bindingAdapter as BroadcastMessageAdapter2).messages[bindingAdapterPosition])
            }
        }
    }
}
