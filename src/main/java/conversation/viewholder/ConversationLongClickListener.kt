/*
 * Reports a long-pressed file message to the conversation listener, then swaps the bubble's tap
 * handler to the owner's selection listener.
 */
package conversation.viewholder

import android.view.View

class ConversationLongClickListener(val owner: FileMessageViewHolder) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        val message = owner.message
        owner.conversationListener.onMessageLongPressed(message)
        owner.bubble.setOnClickListener(null)
        owner.bubble.setOnClickListener(owner.selectClickListener)

        return true
    }
}
