/*
 * Handles an incoming error message by deleting the sender's stored olm session and then deciding
 * how to recover. After the session is deleted, undelivered state for that jid is reset. The first
 * message queued for resend then picks the path: a warning if none exists or it has no packet id,
 * the legacy handler if velvator is disabled, otherwise the outgoing queue.
 */
package app.velvator

import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.OlmSessionRecord
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Message
import timber.log.Timber
import app.xmpp.MessageExtensions
import app.velvator.IncomingMessageHandler as IncomingVelvatorMessageHandler

internal class IncomingErrorHandlerCoroutine(
    private val handler: IncomingVelvatorMessageHandler,
    private val message: Message
) {

    suspend fun run() {
        Timber.i("We've received an error message")

        //find the olm session record of the sender
        val olmSessionRecord: OlmSessionRecord? = handler.olmSessionRepository.loadByJid(MessageExtensions.getSenderJid(message))
        // With no stored session nothing else happens, so the resend state is left untouched.
        if (olmSessionRecord != null) {

            //found ourselves an invalid olm session
            Timber.i("Deleting session record for: ${MessageExtensions.getSenderJid(message)}")
            DatabaseManager.getOlmSessionRecordDao().delete(olmSessionRecord)

            handler.messageStore.resetUndelivered(olmSessionRecord.jid)
            val unsentMessage: Message2? =
                handler.attachmentHandler.database.getMessagesToResend(MessageExtensions.getSenderJid(message))
                    .firstOrNull()

            when {
                unsentMessage == null -> Timber.w("No unsent message to handle")

                unsentMessage.packet_id.isNullOrEmpty() -> Timber.w("Unsent message found but no packet id available")

                // This is reached only once a resend candidate with a non-empty packet id exists.
                !handler.preferenceService.isVelvatorEnabled() -> {
                    Timber.w("Passing error onto legacy error handler as it's not velvator related")
                    val senderJid: String = MessageExtensions.getSenderJid(message)
                    val legacyErrorHandler = handler.incomingErrorHandler
                    // This runs on the legacy handler's own scope, so run returns without waiting
                    // for handleError.
                    legacyErrorHandler.scope.launch {
                        legacyErrorHandler.handleError(senderJid)
                    }
                }

                else -> {
                    Timber.i("Sending next unsent message for: ${MessageExtensions.getSenderJid(message)}")
                    // Only the first resend candidate is queued, and any others stay in the
                    // database.
                    handler.outgoingVelvatorHandler.populateQueue(listOf(unsentMessage))
                }
            }
        }
    }
}
