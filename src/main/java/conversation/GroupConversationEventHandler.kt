package conversation

import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import app.events.BroadcastEvents
import org.greenrobot.eventbus.EventBus

class GroupConversationEventHandler(private val viewModel: GroupConversationActivityViewModel) : (BroadcastEvents.MessageContent) -> Unit {
    override fun invoke(event: BroadcastEvents.MessageContent) {
        // When the preference is enabled the event goes only to the outgoing velvator handler, never
        // to the EventBus.
        if (viewModel.preferenceService.isVelvatorEnabled()) {
            viewModel.outgoingVelvatorHandler.OnSendRequest(event)

        } else {
            EventBus.getDefault().post(event)
        }
    }
}
