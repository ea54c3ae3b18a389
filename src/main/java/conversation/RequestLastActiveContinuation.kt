/*
 * Suspending view-model extension that passes a last-active request for jid to the use case's
 * service.
 */
package conversation

import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel

internal suspend fun SingleConversationActivityViewModel.requestLastActive(jid: String) {
    requestLastActiveUseCase.service.requestLastActive(jid)
}
