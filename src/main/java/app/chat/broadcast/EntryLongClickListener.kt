package app.chat.broadcast

import android.view.View
import app.chat2.ChatHelpers.copyToClipboard

/** A long press on a status row copies the jid it is about. */
internal class EntryLongClickListener(
    private val holder: MessageInfoAdapter.MessageViewHolder,
    private val statusEntry: MessageInfoAdapter.StatusEntry,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        copyToClipboard(holder.itemView.context, statusEntry.message.jid)
        return true
    }
}
