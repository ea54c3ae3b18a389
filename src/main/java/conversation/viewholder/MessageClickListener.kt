/*
 * Forwards a click on any view to the holder's listener as a selection of the holder's current
 * message, throwing if that message is null.
 */
package conversation.viewholder

import android.view.View

internal class MessageClickListener(val holder: MessageViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.listener.onMessageSelected(holder.getMessage()!!)
    }
}
