package app.contacts

import android.view.View
import androidx.lifecycle.Observer
import chat.ChatSummary

/**
 * Shows each new list of conversations in the chats list: the spinner goes, and the empty text
 * shows when the list's adapter lists nothing (the broadcasts tab's adapter lists the channels,
 * not these conversations).
 */
class ConversationScreen(private val fragment: MessagesFragment) : Observer<LinkedHashMap<String, ChatSummary>> {
    override fun onChanged(value: LinkedHashMap<String, ChatSummary>) {
        fragment.adapter.setConversations(value)
        fragment.progressBar.visibility = View.GONE
        fragment.emptyMessagesText.visibility = if (fragment.adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
