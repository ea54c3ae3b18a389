package app.velvator

import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao.Properties
import kotlinx.coroutines.delay
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils
import timber.log.Timber

/**
 * Resends stored unsent stanzas once, those of stored messages by requeueing the messages, and then
 * calls callback, even when nothing was resent.
 */
class UnsentMessageCheck(
    private val holder: VelvatorMessageHandlers,
    private val callback: () -> Unit
) {
    suspend fun checkForUnsentMessages() {
        // Waits five seconds before checking.
        delay(5000)

        // Resend any XMPP message stanzas saved as unsent; stanzas starting with "?OLM" are skipped
        val retransmissionIds = ArrayList<String>()
        holder.keyStore.getAllValidUnsentStanzas().forEach { unsentStanza ->
            if (!unsentStanza.stanza_xml.startsWith("?OLM")) {
                // A stanza that fails to parse is logged and skipped. Its ID is not recorded, so
                // its message is neither reset nor requeued.
                try {
                    // Parse the saved stanza so that its ID can be recorded
                    val stanza = PacketParserUtils.parseStanza(unsentStanza.stanza_xml) as Message

                    // Save stanza ID in array
                    retransmissionIds.add(stanza.stanzaId)

                    // Resend stanza, unless it carries a stored message: that message is requeued
                    // below and goes out once from there
                    if (holder.messageRepository.findFirstByPacketId(stanza.stanzaId) == null) {
                        holder.mailerService.sendStanza(stanza)
                    }
                } catch (ex: Exception) {
                    Timber.e("Failed to parse saved unsent stanza: $ex")
                }
            }
        }

        // Fetch the stored messages of the resent stanzas
        val messages = holder.messageRepository.getMessagesByStanzaIds(retransmissionIds)
        val messagesToResend: ArrayList<Message2> = ArrayList()

        // Keep unsent messages that are not older than the server drop limit
        val dropTimeTTL = holder.preferenceService.getInt("message_drop_ttl", -1)
        messages.forEach { msg ->
            // Drop messages older than the server drop TTL
            val notOlderThanDropTime = holder.messageRepository.checkDropTtl(msg, dropTimeTTL)

            if (notOlderThanDropTime) {
                messagesToResend.add(msg)
            } else {
                Timber.i("UNSENT MESSAGE HANDLER - Message is older than server drop TTL, not resending. Packet ID: %s", msg.packet_id)
            }
        }

        // Reset the messages to resend
        if (messagesToResend.isNotEmpty()) {
            holder.messageRepository.resetMessages(messagesToResend)
        }

        // Fetch all messages that were edited since they were last sent.
        val editedMessages = with(holder.messageRepository.messageDao) {
            // Selects outgoing messages whose packet ID matches a resent stanza ID and that have
            // an edit never sent, or sent before the latest edit.
            queryBuilder().apply {
                where(
                    Properties.Outgoing.eq(true),
                    Properties.Packet_id.`in`(*retransmissionIds.toTypedArray()),
                    Properties.EditedTime.isNotNull
                )
                whereOr(
                    Properties.LatestEditSentTime.isNull,
                    Properties.LatestEditSentTime.lt(Properties.EditedTime)
                )
            }.list()
        }
        // An edited message that also passed the TTL check is added a second time.
        editedMessages.forEach { messagesToResend.add(it) }

        // Pass the messages to the outgoing velvator handler
        holder.outgoingVelvatorHandler.populateQueue(messagesToResend)

        callback()
    }
}
