/*
 * Callback that casts its untyped result to a map of string keys to status item lists and passes
 * it to the activity's adapter.
 */
package app.groupinfo.dialogs

import app.messagestatus.MessageStatusDisplayItem
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity

class FindMessageMapConsumer(private val activity: FindMessageByIDActivity) : (Any) -> Unit {

    override fun invoke(result: Any) {
        activity.messageInfoAdapter.updateStatusList(result as HashMap<String, List<MessageStatusDisplayItem>>)
    }
}
