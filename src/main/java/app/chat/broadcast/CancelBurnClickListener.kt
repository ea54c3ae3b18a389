/*
 * Confirms burning a broadcast message: it changes the message's type and state, calls update(),
 * posts a refresh event carrying the message and then sends the burn, so subscribers get the
 * to_burn state before sending starts. The pressed button index is ignored.
 */
package app.chat.broadcast

import android.content.DialogInterface
import android.view.View
import app.groupchat.GroupChatNetworkUtils
import com.fenvotor.saltim.db.BroadcastMessage
import app.events.BroadcastEvents
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus

class CancelBurnClickListener(private val itemView: View, private val message: BroadcastMessage) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        message.run {
            // Mark the message for burning
            type = itemView.context.getString(R.string.cancel)
            state = "to_burn"
            update()

            // Notify listeners of the change
            EventBus.getDefault().post(BroadcastEvents.BroadcastRefreshEvent(message))

            // Send the burn
            GroupChatNetworkUtils.sendBurnBroadcast(message)
        }
    }
}
