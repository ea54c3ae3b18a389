package app.velvator

import app.chat.AutoDeleteFilter
import app.xmpp.groupupdate.IncomingErrorHandler
import app.xmpp.groupupdate.JidResolver as IncomingEventHandler
import app.xmpp.groupupdate.IncomingGroupUpdateHandler
import app.xmpp.groupupdate.GroupUpdateHandler as IncomingReactionHandler
import app.xmpp.groupupdate.GroupRecipientLookup as IncomingSessionHandler
import app.device.PreferenceService
import app.xmpp.getDelayInformation
import app.xmpp.getSenderJid
import app.xmpp.hasAddressesExtension
import app.xmpp.hasBurnExtension
import app.xmpp.hasChatEventExtension
import app.xmpp.hasGActionExtension
import app.xmpp.hasReadExtension
import app.xmpp.hasReceivedReceipt
import app.xmpp.isEmptyBody
import com.fenvotor.saltim.api.service.DeliveryNotifierService
import kotlinx.coroutines.launch
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import timber.log.Timber

/**
 * Serves as both the StanzaFilter and the StanzaListener. accept() runs its checks in order, and
 * the first one that rejects decides the result.
 */
class IncomingMessageListener(
        deliveryNotifierService: DeliveryNotifierService,
        private val incomingMessageStatusHandler: IncomingMessageStatusHandler,
        private val velvaTorHandler: IncomingGroupUpdateHandler,
        private val sessionHandler: IncomingSessionHandler,
        private val reactionHandler: IncomingReactionHandler,
        private val eventHandler: IncomingEventHandler,
        private val incomingErrorHandler: IncomingErrorHandler,
        private val autoDeleteCutOff: AutoDeleteFilter,
        preferenceService: PreferenceService) :
            StanzaListener, StanzaFilter {

    override fun accept(stanza: Stanza?): Boolean {

        if (stanza !is Message) {
            return false
        }

        // We only care about 'message', not 'presence' etc.
        val message = stanza as Message

        // We should ignore any messages with an addressing extension.
        if (message.hasAddressesExtension()) {
            return false
        }

        // We should drop any messages sent before we enabled auto-delete.
        if (autoDeleteCutOff.isBeforeCutoff(message)) {
            Timber.i("Dropping message as it was sent before our auto-delete cut-off: delay extension: ${message.getDelayInformation()}")
            return false
        }

        // We should ignore any messages with an 'error' type.
        if (message.type == Message.Type.error) {
            return false
        }

        // We should only care about receipts, read receipts, and messages with no body.
        return (message.hasReceivedReceipt() ||
                message.hasReadExtension() ||
                message.isEmptyBody() ||
                message.hasBurnExtension() ||
                message.hasChatEventExtension() ||
                message.hasGActionExtension() ||
                message.hasExtension("urn:xmpp:saltim:event"))
    }

    override fun processStanza(packet: Stanza) {
        if (packet !is Message) {
            return
        }
        val message = packet as Message
        // `when` takes only the first matching branch, so branch order sets priority. An empty
        // body is reported even if the message also carries a receipt, and a message with both a
        // gAction and a chat-event extension goes only to the velvator handler.
        when {
            message.isEmptyBody() -> {
                // The sender is read before the launch. processPacket returns without waiting for
                // the report to finish.
                val sender = message.getSenderJid()
                incomingErrorHandler.scope.launch {
                    incomingErrorHandler.reportEmptyBody(sender)
                }
            }
            message.hasReceivedReceipt() -> {
                incomingMessageStatusHandler.handleIncomingMessage(message)
            }
            message.hasReadExtension() -> {
                incomingMessageStatusHandler.handleIncomingMessage(message)
            }
            message.hasGActionExtension() -> {
                velvaTorHandler.process(message)
            }
            message.hasChatEventExtension() -> {
                sessionHandler.handle(message)
            }
            message.hasBurnExtension() -> {
                reactionHandler.handle(message)
            }
            message.hasExtension("urn:xmpp:saltim:event") -> {
                eventHandler.handle(packet)
            }
        }
    }
}
