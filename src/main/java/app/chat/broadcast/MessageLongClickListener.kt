/*
 * Opens the holder's options dialog for one broadcast message on long press, returning true so the
 * press counts as handled.
 */
package app.chat.broadcast

import android.view.View
import com.fenvotor.saltim.db.BroadcastMessage

class MessageLongClickListener(
    val holder: BroadcastMessageAdapter2.BroadcastFileViewHolder,
    val message: BroadcastMessage
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        holder.showOptionsDialog(holder.itemView, message)
        return true
    }

}
