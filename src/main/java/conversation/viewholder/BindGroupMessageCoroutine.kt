/*
 * Looks up the sender's display name and avatar color off the main thread, then sets the color and
 * then the text on the sender label using the main dispatcher.
 */
package conversation.viewholder

import app.chat2.ChatStyles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessageViewHolder2.bindIncomingGroupMessage() {

    val newSender = getSenderName(message)
    val color = ChatStyles.ChatTextUtils.pickAvatarColor(message)

    withContext(Dispatchers.Main) {
        senderName.setTextColor(color)
    }

    withContext(Dispatchers.Main) {
        senderName.text = newSender
    }
}
