package conversation

import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import events.BroadcastEvents
import sh.c_2

class GroupConversationEventHandler(private val viewModel: GroupConversationActivityViewModel) : (BroadcastEvents.MessageContent) -> Unit {
    override fun invoke(event: BroadcastEvents.MessageContent) {
        // When the preference is enabled the event goes only to the outgoing velvator handler, never
        // to c_2.
        if (viewModel.preferenceService.isEnabled()) {
            viewModel.outgoingVelvatorHandler.send(event)

        } else {
            c_2.c().h(event)
        }
    }
}
