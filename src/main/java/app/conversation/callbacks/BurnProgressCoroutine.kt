/*
 * Repaints burn progress on visible messages every ten seconds until the calling coroutine is
 * cancelled or fails.
 */
package app.conversation.callbacks

import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import kotlinx.coroutines.delay
import messages.MessagePayload

suspend fun AbstractConversationActivity.burnProgressUpdates() {

    with(conversationView) {
        while (true) {
            val llm = layoutManager as LinearLayoutManager
            val first = llm.findFirstVisibleItemPosition() - 1
            val last = llm.findLastVisibleItemPosition() + 1

            conversationAdapter.run {
                // With items 3 to 7 visible, first is 2 and last is 8, so positions 2 to 7 get a
                // partial BURN_PROGRESS rebind.
                for (i in first until last)
                    notifyItemChanged(i, MessagePayload.BURN_PROGRESS)
            }
            delay(10000L)
        }
    }
}
