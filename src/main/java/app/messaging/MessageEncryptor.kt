package app.messaging

import chat.ext.ComposedExtension
import chat.ext.GroupChatExtension
import chat.ext.OlmSessionExtension
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import app.messages.MessageRepository
import app.olm.OlmMessageUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

/**
 * Turns a plain-text packet into an olm-encrypted chat packet for the same recipient. With no
 * session for the recipient it sends nothing, asks for a one-time key and returns null.
 */
class MessageEncryptor(private val keyRequester: MessageRepository,
                       private val sessionRepository: OlmSessionRecordRepository,
                       private val networkUtils: OlmNetworkUtils
) {

    /**
     * Serialises whole calls, so the session lookup and both encrypt calls for one message run
     * with no other call interleaved.
     */
    private val lock = ReentrantLock()

    /**
     * Encrypts a provided xmpp message packet using a provided olm session if present.
     * @param smackMessage The original plain-text message smack packet.
     * @param newStanzaId The new stanza ID for the node.
     * @param unsentStanzaId If we need to provide a 'correlation_id' to link an unsent group message ID with
     * the message ID of the echoed encrypted packet. Otherwise, null.
     * @return The encrypted smack message if the recipient has a session initialised, null otherwise.
     */
    fun encryptMessage(smackMessage: Message, newStanzaId: String, unsentStanzaId: String?): Message? {
        lock.withLock {

            // Attempt to get the existing session bundle for the recipient.
            val olmSessionBundle = sessionRepository.getSessionByJid(smackMessage.to.toString())

            //If the bundle is null, this means we haven't inited a session with the query jid yet - hit the network
            if (olmSessionBundle == null) {
                Timber.w("[MSG-TRACK] No session found for: " + smackMessage.to + ". Requesting OTK")
                // Returns null and never falls back to plain text. The key request carries the
                // original stanzaId, not newStanzaId.
                keyRequester.resetUndelivered(smackMessage.to.toString())
                networkUtils.getOneTimeKeyForJid(smackMessage.to.toString(), smackMessage.stanzaId)
                return null
            } else {
                Timber.i("[MSG-TRACK] Found session for " + smackMessage.to + ", attempting encryption...")
                Timber.i("[MSG-TRACK] OLM session identifier: " + olmSessionBundle.sessionIdentifier())

                //Otherwise, we have a session and we're ready to encrypt and send the message.
                val message = Message(smackMessage.to, Message.Type.chat)

                //Set body to cipherText, tag it with the session identifier and message id for later retrieval
                val msg = sessionRepository.encrypt(olmSessionBundle, smackMessage.body)
                // A null result from encrypt throws here. The wire bytes are carried in the body
                // as a UTF-8 string.
                message.body = OlmMessageUtils.toWireBytes(msg!!).toString(Charsets.UTF_8)
                message.stanzaId = newStanzaId
                // Must follow the stanzaId assignment, since the extension records
                // message.stanzaId, which is newStanzaId.
                message.addExtension(OlmSessionExtension(olmSessionBundle.sessionIdentifier(), message.stanzaId))

                //If there is an attachment to encrypt, get it and encrypt the payload
                val attachEx = smackMessage.getExtension("attachment-ex", "urn:xmpp:saltspace") as AttachmentEx?
                if (attachEx != null) {
                    // Same session as the body, encrypted after it. The extension object from the
                    // original packet is changed in place, so the original packet also ends up
                    // holding the ciphertext.
                    val encrypted = sessionRepository.encrypt(olmSessionBundle, attachEx.jsonString)
                    attachEx.jsonString = OlmMessageUtils.toWireBytes(encrypted!!).toString(Charsets.UTF_8)
                    message.addExtension(attachEx)
                    Timber.i("[MSG-TRACK]Added Attachment OLM")
                }

                //If we need to set the correlation_id for group messages received in an unsent state
                if (unsentStanzaId != null) {
                    // Looked up by the original packet's stanza id, not newStanzaId. Without a
                    // stored match, no GroupChatExtension is added.
                    val message2: Message2? = Companion.findMessageByPacketId(smackMessage.stanzaId)
                    if (message2 == null) {
                        Timber.i("Failed to find message with packetId: " + smackMessage.stanzaId)
                    } else {
                        message.addExtension(GroupChatExtension(unsentStanzaId, message2.correlation_id))
                    }
                }

                //If there are pre-existing extensions apply them, replacing any identical ones
                for (element in smackMessage.extensions) {
                    // Remove-then-add means an extension added above with the same element name
                    // and namespace is replaced by the original packet's one.
                    message.removeExtension(element.elementName, element.namespace)
                    message.addExtension(element)
                }

                //We want to have the original composed (device time) representation of the timestamp
                //as well as the assigned (server time)
                val existingMessage: Message2? = Companion.findMessageByPacketId(smackMessage.stanzaId)
                // With no stored message for the original stanza id, the packet goes out without a
                // composed time.
                if (existingMessage != null) {
                    val estimatedFromClientTimestamp = ComposedExtension(existingMessage.composed_time)
                    message.addExtension(estimatedFromClientTimestamp)
                }

                //If we have properly formed message set the valid thread
                message.thread = smackMessage.thread
                return message
            }
        }

    }

    companion object {


        /**
         * Return the first found instance of a [Message2] in the database satisfied by the
         * provided filter [packetId].
         */
        @JvmStatic
        fun findMessageByPacketId(packetId: String): Message2? {
            // Null when no stored message has this packet id. With duplicates, the first query
            // result wins.
            val queryBuilderMessages = DatabaseManager.getMessageDao().queryBuilder()
            val filterProperty = MessageDao.Properties.Packet_id
            queryBuilderMessages.where(filterProperty.eq(packetId))
            val resultMessages = queryBuilderMessages.list()
            return resultMessages.firstOrNull()
        }
    }
}
