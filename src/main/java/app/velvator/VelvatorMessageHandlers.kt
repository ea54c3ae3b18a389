package app.velvator

import app.chat.AutoDeleteFilter as ChatState
import app.unsent.UnsentStanzaStore as KeyStore
import app.messages.MessageRepository
import app.messaging.MessageSender
import app.device.PreferenceService
import app.scope.AppIOScope

/**
 * Holds the services used by the velvator handlers. chatState is a constructor parameter only and is
 * not kept as a property.
 */
class VelvatorMessageHandlers(
    val appIOScope: AppIOScope,
    val mailerService: MessageSender,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val preferenceService: PreferenceService,
    chatState: ChatState,
    val keyStore: KeyStore,
    val messageRepository: MessageRepository
) {
    val coroutineScope get() = appIOScope

    /** Resends the stored unsent stanzas and requeues their messages (UnsentMessageCheck), then calls callback. */
    suspend fun resendUnsentStanzas(callback: () -> Unit) = UnsentMessageCheck(this, callback).checkForUnsentMessages()
}
