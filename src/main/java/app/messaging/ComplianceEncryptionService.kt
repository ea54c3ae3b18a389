package app.messaging

import android.util.Base64
import okio.ByteString.Companion.toByteString
import timber.log.Timber
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern
import javax.crypto.Cipher

/**
 * Encryption failures are logged and swallowed. Hash failures are not caught here and reach the
 * caller.
 */
class ComplianceEncryptionService {

    companion object {
        /**
         * Encrypts the given message body using RSA with the provided public key.
         *
         * @param body The message body to encrypt
         * @param publicKey The PEM public key to encrypt with
         * @return Base64-encoded encrypted string, or an empty string on failure
         */
        @JvmStatic
        fun encryptRsa(body: String, publicKey: String): String {
            // Any failure, such as a malformed key or a body too long for the key, is logged and
            // returns an empty string, so callers must treat "" as failure rather than as
            // ciphertext.
            return try {
                // Clean the public key (remove headers and whitespace)
                val cleanKey = cleanPublicKey(publicKey)

                // Decode the base64-encoded public key
                val keyBytes = Base64.decode(cleanKey, Base64.DEFAULT)
                // After Base64 decoding, the key must be an X.509 SubjectPublicKeyInfo structure,
                // which is what a PEM "PUBLIC KEY" block holds.
                val keySpec = X509EncodedKeySpec(keyBytes)
                val keyFactory = KeyFactory.getInstance("RSA")
                val publicKeyObj = keyFactory.generatePublic(keySpec)

                // Encrypt using RSA with OAEP padding
                val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj)
                // The body is encoded as UTF-8. OAEP caps the plaintext size: with a 2048-bit key
                // and the default SHA-1 OAEP, the limit is 256 - 2*20 - 2 = 214 bytes. Longer
                // bodies fail into the empty-string path.
                val encryptedBytes = cipher.doFinal(body.toByteArray())

                // Return base64-encoded encrypted data
                Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
            } catch (ex: Exception) {
                Timber.e(ex)
                ""
            }
        }

        /**
         * Hashes the given value using SHA-256 algorithm and returns
         * the first 16 characters of the hashed value as a hex string.
         *
         * @param value The string to be hashed.
         * @return The first 16 characters of the SHA-256 hash as a hex string.
         * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
         */
        @JvmStatic
        fun sha256Prefix(value: String): String {
            Timber.i("ComplianceEncryptionService: attempting to make messageDigest object with algorithm: SHA256")
            // NoSuchAlgorithmException is not caught here, unlike in encryptRsa.
            val messageDigest = MessageDigest.getInstance("SHA256")
            val hashBytes = messageDigest.digest(value.toByteArray(Charsets.UTF_8))
            // substring throws StringIndexOutOfBoundsException if the encoded digest is shorter
            // than 16 characters.
            return hashBytes.toByteString().hex().substring(0, 16)
        }

        /**
         * Removes PEM headers, footers, and whitespace from the public key.
         */
        @JvmStatic
        fun cleanPublicKey(key: String): String {
            // Only carriage returns, line feeds and the exact PUBLIC KEY header and footer are
            // removed. Spaces, tabs and other PEM labels are left in the string.
            var cleanedKey = key
            cleanedKey = Pattern.compile("\\r").matcher(cleanedKey).replaceAll("")
            cleanedKey = Pattern.compile("\\n").matcher(cleanedKey).replaceAll("")
            cleanedKey = Pattern.compile(System.lineSeparator()).matcher(cleanedKey).replaceAll("")
            cleanedKey = cleanedKey.replace("-----BEGIN PUBLIC KEY-----", "")
            cleanedKey = cleanedKey.replace("-----END PUBLIC KEY-----", "")
            return cleanedKey
        }
    }
}
