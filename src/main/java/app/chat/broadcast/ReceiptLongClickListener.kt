package app.chat.broadcast

import android.view.View
import app.chat2.ChatHelpers.copyToClipboard
import app.messagestatus.MessageStatusDisplayItem

/** A long press on a receipt's sender copies that member's jid. */
internal class ReceiptLongClickListener(
    private val holder: MessageInfoAdapter.MessageViewHolder,
    private val message: MessageStatusDisplayItem,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        copyToClipboard(holder.itemView.context, message.jid)
        return true
    }
}
