/*
 * Lets a stored activity action be posted as a plain Runnable, with the type code deciding at run
 * time which subclass target is cast to; a code that does not match the target's class throws
 * ClassCastException.
 */
package app.conversation.callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/*
*  Runs one of several activity actions, selected by type
* */
class ActivityRunnable(val target: BaseActivity, private val type: Int) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                val activity = target as SingleConversationActivity
                activity.updateAfterSend()
            }
            1 -> {
                val activity = target as GroupConversationActivity
                activity.updateOnlineStatus()
            }
            else -> {
                // Every code other than 0 and 1 lands here and preselects the Alert post type.
                val activity = target as NewBroadcastPostActivity
                activity.selectPostType("Alert")
            }
        }
    }
}
