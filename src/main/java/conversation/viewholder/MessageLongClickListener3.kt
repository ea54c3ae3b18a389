/*
 * A long press reports the holder's message to the conversation listener, then switches the
 * message layout's tap handler to the select listener, and consumes the event.
 */
package conversation.viewholder

import android.view.View

class MessageLongClickListener3(private val holder: MessageViewHolder2) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {

        holder.conversationListener.onMessageLongPressed(
            holder.message
        )
        val selectClickListener = holder.selectClickListener
        holder.messageLayout.setOnClickListener(selectClickListener)
        return true
    }

}
