package app.xmpp.groupupdate

import app.calls.ContactRepository
import app.events.EventBusService
import app.events.PreKeysPushedEvent
import app.messages.MessageRepository
import app.device.PreferenceService
import app.scope.AppIOScope
import app.velvator.OutgoingVelvatorHandler
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import timber.log.Timber

/**
 * Handles the Olm error a peer sends ("?OLM:E" body) when it could not decrypt what we sent: our
 * session with that peer is dropped, and the messages it never got are sent again, which opens a
 * new session first.
 */
class IncomingErrorHandler(
    val scope: AppIOScope,
    private val eventBusService: EventBusService,
    private val preferenceService: PreferenceService,
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val olmSessionRecordRepository: OlmSessionRecordRepository
) {

    fun reportEmptyBody(sender: String) {
        Timber.i("Received an Olm error from: %s", sender)
        if (!preferenceService.isVelvatorEnabled()) {
            handleError(sender)
            return
        }
        deleteSession(sender)
        messageRepository.resetUndelivered(sender)
        outgoingVelvatorHandler.queueUnsentMessages(sender)
        outgoingVelvatorHandler.processNextMessage()
    }

    /** The legacy path: the resend goes through the one-time-key request of the message processor. */
    fun handleError(senderJid: String) {
        deleteSession(senderJid)
        messageRepository.resetUndelivered(senderJid)
        eventBusService.post(PreKeysPushedEvent(senderJid))
    }

    private fun deleteSession(jid: String) {
        val record = olmSessionRecordRepository.loadByJid(jid) ?: return
        Timber.i("Deleting Olm session record for: %s", jid)
        olmSessionRecordRepository.delete(record)
    }
}
