/*
 * Binds one event-style chat message to its row. It scales the text from the chat setting, then
 * uses the isStart and isEnd flags to pick one of three setups for click handlers, the cover view
 * and elevation, and finally fills the event text. Only the last setup enables long-press, and
 * only for messages that are not group events.
 */
package conversation.viewholder

import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat2.ChatStyles
import app.di.pxToSp
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import ui.isGroupEvent
import com.fenvotor.saltim.ui.interfaces.ConversationListener
import fenvotor.com.saltim.R

class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private var message: Message2? = null
    /**
     * The cast throws at construction if the hosting context does not implement
     * ConversationListener.
     */
    val listener : ConversationListener = view.context as ConversationListener
    private val eventText = view.findViewById<TextView>(R.id.eventMessage)
    private val coverView = view.findViewById<FrameLayout>(R.id.cover_msg)

    private val longClickHandler = MessageLongClickListener(this)
    private val clickHandler = MessageClickListener(this)

    fun getMessage(): Message2? = message

    fun bind(message: Message2, isStart: Boolean, isEnd : Boolean) {
        this.message = message

        val avatarColors = ChatStyles.avatarColors
        val textSize = pxToSp(ChatStyles.ChatTextUtils.getTextChatScale().toFloat())
        eventText.textSize = textSize

        if(isEnd && isStart){
            itemView.setOnClickListener(clickHandler)
            itemView.setOnLongClickListener(null)
            coverView.visibility = View.VISIBLE
            // Converts 2dp to pixels with the system density, e.g. 2 × 3.0 = 6px, so the text sits
            // above the cover only when both flags are set.
            eventText.translationZ = 2 * Resources.getSystem().displayMetrics.density

        } else if(isEnd && !isStart){
            itemView.setOnClickListener(clickHandler)
            itemView.setOnLongClickListener(null)
            coverView.visibility = View.VISIBLE
            eventText.translationZ = 0F * Resources.getSystem().displayMetrics.density

        } else {
            itemView.setOnClickListener(null)
            if(!message.isGroupEvent())
                itemView.setOnLongClickListener(longClickHandler)
            else
                itemView.setOnLongClickListener(null)

            coverView.visibility = View.GONE
            eventText.translationZ = 0F * Resources.getSystem().displayMetrics.density
        }

        // group_event must be non-null or the !! throws; incoming events show the body as is,
        // while outgoing ones get a localized string chosen by icn_type.
        if (message.group_event!! && !message.outgoing) {
            eventText.text = message.body
        } else if (message.group_event!! && message.outgoing!!) {
            // An icn_type matching none of these branches leaves eventText as it was.
            when (message.icn_type) {
                "screenshot" -> {
                    eventText.text = SaltIMApplication.AppHelper.getInstance().getString(R.string.icn_screenshot_you)
                }
                "recording" -> {
                    eventText.text = SaltIMApplication.AppHelper.getInstance().getString(R.string.icn_recording)
                }
                "forward" -> {
                    // Counts above one use the plural string with the count, e.g. 3 passes "3"; a
                    // null, 0 or 1 count uses the single-message string.
                    if(message.forwardCount != null && message.forwardCount!! > 1)
                        eventText.text = SaltIMApplication.AppHelper.getInstance().getString(R.string.forwarded_multiple_messages, message.forwardCount.toString())
                    else
                        eventText.text = SaltIMApplication.AppHelper.getInstance().getString(R.string.forwarded_a_message)
                }
            }
        }


    }
}
