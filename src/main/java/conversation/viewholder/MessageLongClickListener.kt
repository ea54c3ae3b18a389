/*
 * Forwards a long press on a message view to the holder's listener and consumes it; the holder
 * must have a message bound.
 */
package conversation.viewholder

import android.view.View

class MessageLongClickListener(private val viewHolder: MessageViewHolder) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        viewHolder.getMessage()!!.also {
            viewHolder.listener.onMessageLongPressed(it)
        }
        return true
    }
}
