package conversation

import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel
import app.events.BroadcastEvents

class SingleConversationEventHandler(private val viewModel: SingleConversationActivityViewModel) : (BroadcastEvents.MessageContent) -> Unit{
    override fun invoke(event: BroadcastEvents.MessageContent) {
        // When the preference is enabled the event goes only to the velvator handler; otherwise it
        // is posted on eventBusService.
        if (viewModel.preferenceService.isVelvatorEnabled()) {
            viewModel.outgoingVelvatorHandler.OnSendRequest(event)
        } else {
            viewModel.eventBusService.post(event)
        }
    }
}
