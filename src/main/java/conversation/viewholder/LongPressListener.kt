/*
 * Handles long presses for two kinds of target, chosen by type: 0 expects a VideoMessageViewHolder
 * and any other value a MessageInfoActivity, so a mismatched target fails the cast.
 */
package conversation.viewholder

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.fenvotor.saltim.ui.activities.MessageInfoActivity

class LongPressListener(private val target: Any, private val type: Int) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        when (type) {
            0 -> {
                (target as VideoMessageViewHolder).run {
                    // After the long press is reported, taps on the play button and the bubble
                    // switch to the selection listener.
                    conversationListener.onMessageLongPressed(message)
                    playButton.setOnClickListener(selectClickListener)
                    bubble.setOnClickListener(selectClickListener)
                }
                return true
            }
            else -> {
                (target as MessageInfoActivity).run {
                    // Copies msgPacketId to the clipboard; returning true consumes the press so
                    // that no click follows.
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setText(msgPacketId)
                    return true
                }
            }
        }
    }
}
