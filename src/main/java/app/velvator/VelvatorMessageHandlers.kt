package app.velvator

import app.chat.ChatState
import app.keystore.KeyStore
import app.messages.MessageRepository
import app.messaging.MessageSender
import app.preferences.PreferenceService
import app.scope.UiScope

/**
 * Holds the services used by the velvator handlers. chatState is a constructor parameter only and is
 * not kept as a property.
 */
class VelvatorMessageHandlers(
    val appIOScope: UiScope,
    val mailerService: MessageSender,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val preferenceService: PreferenceService,
    chatState: ChatState,
    val keyStore: KeyStore,
    val messageRepository: MessageRepository
)
