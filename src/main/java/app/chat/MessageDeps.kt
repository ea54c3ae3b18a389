/*
 * Bundles the message repository and the broadcast store; the other two constructor parameters are
 * not kept as properties.
 */
package app.chat

import app.calls.BroadcastRepository
import app.messages.MessageRepository
import app.messaging.MpopService
import app.scope.AppIOScope

class MessageDeps(
    val messageRepository: MessageRepository,
    val groupStore: BroadcastRepository,
    appIOScope: AppIOScope,
    mpopService: MpopService
)
