/*
 * Callback that casts its untyped result to a map of string keys to status item lists and passes
 * it to the activity's adapter.
 */
package app.groupinfo.dialogs

import app.messagestatus.MessageStatusDisplayItem
import com.fenvotor.saltim.ui.activities.MessageInfoActivity

class MessageInfoMapConsumer(private val activity: MessageInfoActivity) : (Any) -> Unit {

    override fun invoke(subscriberMap: Any) {
        activity.messageInfoAdapter.updateStatusList(subscriberMap as HashMap<String, List<MessageStatusDisplayItem>>)
    }
}
