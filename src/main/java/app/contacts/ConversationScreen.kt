package app.contacts

import android.view.View
import androidx.lifecycle.Observer
import chat.ChatSummary

/**
 * Shows each new list of conversations in the chats list: the spinner goes, and the empty text
 * shows when there is no conversation.
 */
class ConversationScreen(private val fragment: MessagesFragment) : Observer<LinkedHashMap<String, ChatSummary>> {
    override fun onChanged(value: LinkedHashMap<String, ChatSummary>) {
        fragment.adapter.setConversations(value)
        fragment.progressBar.visibility = View.GONE
        fragment.emptyMessagesText.visibility = if (value.isEmpty()) View.VISIBLE else View.GONE
    }
}
