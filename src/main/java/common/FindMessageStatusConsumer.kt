/*
 * Fills the find-message screen from a lookup result, written straight into the activity's views
 * and conversation adapter. A hit shows the single message in the list, its packet id, its
 * correlation id unless it is peer-to-peer, and its burn label; null clears the list and hides the
 * details.
 */
package common

import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity
import fenvotor.com.saltim.R
import ui.ViewHelpers.Companion.hideView
import ui.ViewHelpers.Companion.showView
import ui.burnDelayLabel

/**
 * Shows the message found on the find-message screen: the message itself, its ids and its burn
 * time. Nothing found leaves the details hidden.
 */
class FindMessageStatusConsumer(private val activity: FindMessageByIDActivity) : (Message2?) -> Unit {

    override fun invoke(message: Message2?) {
        if (message == null) {
            hideView(activity.messageDetailsLayout)
            // Clearing the adapter keeps an earlier hit from staying on screen after a failed
            // search.
            activity.conversationAdapter.setMessages(emptyList())
            return
        }
        activity.conversationAdapter.setMessages(listOf(message))
        activity.messageIdText.text = "${activity.resourceService.getString(R.string.message_id)}: ${message.packet_id}"
        if (message.isP2PMessage) {
            hideView(activity.correlationIdText)
        } else {
            showView(activity.correlationIdText)
            activity.correlationIdText.text =
                "${activity.resourceService.getString(R.string.correlation_id)}: ${message.correlation_id}"
        }
        activity.burnDelayText.text = message.burnDelayLabel(activity)
        hideView(activity.imageMetadataLayout)
        showView(activity.messageDetailsLayout)
    }
}
