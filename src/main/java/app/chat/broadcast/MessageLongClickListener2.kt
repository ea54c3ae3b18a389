/*
 * Opens the image or video holder's options dialog for its message on a long press, passing the
 * holder's root view, and consumes the event.
 */
package app.chat.broadcast

import android.view.View
import app.chat.broadcast.BroadcastMessageAdapter2.BroadcastImageVideoViewHolder
import com.fenvotor.saltim.db.BroadcastMessage

internal class MessageLongClickListener2(
        private val holder: BroadcastImageVideoViewHolder,
        private val message: BroadcastMessage
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        holder.showOptionsDialog(holder.itemView, message)
        return true
    }
}
