/*
 * Applies one incoming message to an open single conversation screen: optional tone, list insert,
 * read receipt, then either scrolling to it or, while the user is scrolled away, raising the
 * unread badge.
 */
package app.conversation.callbacks

import android.view.View
import android.widget.TextView
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R
import timber.log.Timber

class NewMessageRunnable(val activity: SingleConversationActivity, val message: Message2) :
    Runnable {
    override fun run() {
        with(activity) {
            showUserAvailable()
            if (preferences.getBoolean("pop_receive_convo", false)) {
                try {
                    // The elvis branch runs only when mediaPlayer is null, since start() returns
                    // Unit; a player in a bad state throws and is logged below.
                    mediaPlayer?.run { start() } ?: Timber.e("Could not play message tone as neither MediaPlayer nor SoundPool was initialised.")
                } catch (e: Exception) {
                    Timber.e("Could not play message tone as MediaPlayer in Invalid state")
                }

            }

            conversationAdapter.addMessage(message)
            if (message.read_time == null)
                sendReadReceipt(message)

            // With currentJid a, a direct message whose related_jid is a, or a group message whose
            // group_jid is a, bumps the counter, so messages for other chats never touch the
            // badge.
            if (userScrolling) {
                val jid = currentJid
                if (message.group_jid == null && jid == message.related_jid ||
                    message.group_jid != null && message.group_jid == jid
                ) {
                    findViewById<View>(R.id.move_to_new_message).visibility = View.VISIBLE
                    unreadCount++
                    findViewById<TextView>(R.id.scroller_unread_count).text =
                        unreadCount.toString()
                    findViewById<View>(R.id.scroller_badge).visibility = View.VISIBLE
                    findViewById<View>(R.id.scroller_unread_count).visibility = View.VISIBLE
                }
            } else {
                updateAfterSend()
            }
        }
    }
}
