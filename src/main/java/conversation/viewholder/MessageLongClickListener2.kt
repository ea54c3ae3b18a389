/*
 * On long press, notifies the conversation listener, swaps the bubble's tap listener for
 * selectClickListener and returns true so the press counts as handled.
 */
package conversation.viewholder

import android.view.View

/**
 * Handle long clicks on message bubbles.
 */
class MessageLongClickListener2(private val owner: ImageMessageViewHolder) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val message = owner.message
        owner.conversationListener.onMessageLongPressed(message)
        owner.bubble.setOnClickListener(null)
        owner.bubble.setOnClickListener(owner.selectClickListener)
        return true
    }
}
