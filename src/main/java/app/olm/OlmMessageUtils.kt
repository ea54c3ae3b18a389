/*
 * Classifies and frames Olm message strings, which carry a six-byte header: the magic ?OLM:
 * followed by M for a normal message, P for a pre-key message or E for an error. classify drives
 * the other helpers: the predicates test its result, and stripHeader cuts the header from data and
 * pre-key messages. toWireBytes prepends the header that matches an OlmMessage's type, so its
 * output classifies back to that type.
 */
package app.olm

import org.matrix.olm.OlmMessage
import timber.log.Timber

object OlmMessageUtils {

    enum class MessageType {
        MSG_PREKEY_DATA,
        MSG_DATA,
        MSG_BAD_MAGIC,
        MSG_ERROR,
        MSG_UNCLASSIFIED
    }

    @JvmStatic
    fun classify(msg: ByteArray): MessageType {
        // Checks each header byte in order, so any mismatch in the first five bytes gives
        // MSG_UNCLASSIFIED and an empty array gives MSG_BAD_MAGIC. ?OLM: followed by nothing or by
        // an unknown sixth byte also gives MSG_BAD_MAGIC; for example, ?OLM:X is bad magic, while
        // ?OLX:M is unclassified.
        return when {
            msg.isEmpty() -> MessageType.MSG_BAD_MAGIC
            msg[0] != '?'.code.toByte() -> MessageType.MSG_UNCLASSIFIED
            msg.getOrNull(1) != 'O'.code.toByte() -> MessageType.MSG_UNCLASSIFIED
            msg.getOrNull(2) != 'L'.code.toByte() -> MessageType.MSG_UNCLASSIFIED
            msg.getOrNull(3) != 'M'.code.toByte() -> MessageType.MSG_UNCLASSIFIED
            msg.getOrNull(4) != ':'.code.toByte() -> MessageType.MSG_UNCLASSIFIED
            msg.getOrNull(5) == 'M'.code.toByte() -> MessageType.MSG_DATA
            msg.getOrNull(5) == 'P'.code.toByte() -> MessageType.MSG_PREKEY_DATA
            msg.getOrNull(5) == 'E'.code.toByte() -> MessageType.MSG_ERROR
            else -> MessageType.MSG_BAD_MAGIC
        }
    }

    @JvmStatic
    fun isErrorMessage(s: String?): Boolean {
        // A null string is never counted as an error message.
        return s?.let {
            classify(it.toByteArray(Charsets.UTF_8)) == MessageType.MSG_ERROR
        } ?: false
    }

    /** True for an Olm-encrypted body, a data or pre-key message (?OLM:M or ?OLM:P). */
    @JvmStatic
    fun isOlmMessage(s: String?): Boolean = s != null &&
            classify(s.toByteArray(Charsets.UTF_8)).let { it == MessageType.MSG_DATA || it == MessageType.MSG_PREKEY_DATA }

    /** True for a payload sent in the clear, one without an Olm header. */
    @JvmStatic
    fun isPlainPayload(s: String): Boolean = classify(s.toByteArray(Charsets.UTF_8)) == MessageType.MSG_UNCLASSIFIED

    /**
     * Strip the magic version header bytes ?OLM:M or ?OLM:P
     */
    @JvmStatic
    fun extractPayload(message: OlmMessage): ByteArray? {
        val bs = message.mCipherText.toByteArray(Charsets.UTF_8)
        return stripHeader(bs)
    }

    @JvmStatic
    fun stripHeader(bs: ByteArray): ByteArray? {
        return when(classify(bs)) {
            // Drops the six header bytes, so a bare header yields an empty array.
            MessageType.MSG_DATA -> bs.copyOfRange(6, bs.size)
            MessageType.MSG_PREKEY_DATA -> bs.copyOfRange(6, bs.size)
            MessageType.MSG_ERROR -> null
            else -> {
                // Bad-magic and unclassified input is logged here; error messages also return null
                // but are not logged.
                Timber.v("UNEXPECTED MESSAGE -> %s", bs.contentToString())
                null
            }
        }
    }

    fun toWireBytes(message: OlmMessage): ByteArray {
        // MESSAGE_TYPE_PRE_KEY gets the P header; every other type is framed as a normal M
        // message.
        return if(message.mType == OlmMessage.MESSAGE_TYPE_PRE_KEY.toLong()) {
            val prefix = ("?OLM:P").toByteArray(Charsets.UTF_8)
            val body = message.mCipherText.toByteArray(Charsets.UTF_8)
            val wireBytes = ByteArray(prefix.size + body.size)

            System.arraycopy(prefix, 0, wireBytes, 0, prefix.size)
            System.arraycopy(body, 0, wireBytes, prefix.size, body.size)
            wireBytes

        }else {
            val prefix = ("?OLM:M").toByteArray(Charsets.UTF_8)
            val body = message.mCipherText.toByteArray(Charsets.UTF_8)
            val wireBytes = ByteArray(prefix.size + body.size)
            System.arraycopy(prefix, 0, wireBytes, 0, prefix.size)
            System.arraycopy(body, 0, wireBytes, prefix.size, body.size)
            wireBytes
        }
    }
}
