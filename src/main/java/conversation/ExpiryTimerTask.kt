/*
 * Timer task that sets the conversation view model's active flag to true when the timer fires.
 */
package conversation

import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel
import java.util.TimerTask

class ExpiryTimerTask(private val viewModel: SingleConversationActivityViewModel) : TimerTask() {
    override fun run() {
        viewModel.active = true
    }
}
