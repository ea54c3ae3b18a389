/*
 * A tap collapses or expands the message details by setting their height to 0 or WRAP_CONTENT,
 * then reports the row's adapter position. It does nothing while timestamps are shown globally.
 */
package conversation.viewholder

import android.view.View
import android.view.ViewGroup

class TimestampToggleListener(private val holder: MessageViewHolder2) : View.OnClickListener {

    override fun onClick(view: View) {
        // Global timestamp toggle takes priority
        val globalToggle = holder.preferenceService.isShowMessageTimestampsEnabled
        if (globalToggle) {
            return
        }

        // Toggle timestamp visibility
        val params = holder.messageDetails.layoutParams
        // Only a height of exactly 0 counts as collapsed; any other height, including
        // WRAP_CONTENT, collapses the details.
        if (params.height != 0) {
            params.height = 0
            holder.messageDetails.layoutParams = params
        } else {
            // Set height to wrap_content
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.messageDetails.layoutParams = params
        }

        // Update this row
        holder.conversationListener.onDetailsToggled(
            holder.absoluteAdapterPosition
        )
    }

}
