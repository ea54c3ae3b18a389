package app.messaging

import android.util.Base64
import app.olm.OlmMessageUtils
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import org.matrix.olm.OlmMessage
import org.cryptonode.jncryptor.AES256JNCryptor

class OlmEncryptor(
    val sessionRepository: OlmSessionRecordRepository
) {
    /**
     * Olm-Encrypt a message
     * @param key The plaintext to encrypt
     * @param recipientJid the full Jid of the recipient
     * @return Encrypted text
     */
    fun encryptForJid(key: String, recipientJid: String): String {
        // Load session by jid
        val dbSessionRecord = sessionRepository.getSessionByJid(recipientJid)
        // Whatever getSessionByJid returns is passed straight to encrypt. A null result from
        // encrypt gives an empty string below, never null.
        val encryptedMsg: OlmMessage? = sessionRepository.encrypt(dbSessionRecord, key)
        return if (encryptedMsg != null) {
            // The wire bytes are decoded as UTF-8, so the result is the textual form of the Olm
            // wire message.
            String(OlmMessageUtils.toWireBytes(encryptedMsg), Charsets.UTF_8)
        } else {
            ""
        }
    }

    companion object {
        /**
         * Encrypt a message with a password
         * @param plaintext The plaintext to encrypt
         * @param key The password to encrypt with
         * @return The Base64-encoded ciphertext
         */
        @JvmStatic
        fun encryptWithPassword(plaintext: String, key: String): String {
            // The same plaintext and key can be encrypted again on each call. The result is Base64
            // with NO_WRAP, so it contains no line breaks.
            val encrypter = AES256JNCryptor()
            val encrypted = encrypter.encryptData(plaintext.toByteArray(Charsets.UTF_8), key.toCharArray())
            return Base64.encodeToString(encrypted, Base64.NO_WRAP)
        }
    }
}
