/*
 * Opens the holder's options dialog for its message on a long press and returns true so the press
 * is consumed and no click follows.
 */
package app.chat.broadcast

import android.view.View
import app.chat.broadcast.BroadcastMessageAdapter2.BroadcastMessageViewHolder
import com.fenvotor.saltim.db.BroadcastMessage

class BroadcastLongClickListener(
        private val holder: BroadcastMessageViewHolder,
        private val message: BroadcastMessage
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        holder.showOptionsDialog(holder.itemView, message)
        return true
    }
}
