package app.conversation.callbacks

import com.fenvotor.saltim.ui.activities.SendFileActivity

/**
 * Work a screen posts to run later; [type] selects it. Type 2 closes the share screen once it has
 * sent and moved on. A wrong target fails the cast.
 */
class DelayedAction(private val target: Any, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            2 -> (target as SendFileActivity).finish()
        }
    }
}
