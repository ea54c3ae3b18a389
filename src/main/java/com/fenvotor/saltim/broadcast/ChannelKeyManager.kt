package com.fenvotor.saltim.broadcast

import android.util.Base64
import com.fenvotor.saltim.PrefsHelper
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

/**
 * Keeps the key of each broadcast channel (received with the channel's info) and encrypts and
 * decrypts channel payloads with it: AES-GCM under the SHA-256 of the channel key, the 12-byte IV
 * in front of the cipher text. decrypt gives "" when the channel's key is unknown or does not fit.
 */
object ChannelKeyManager {

    private const val PREFIX = "channel_key_"
    private const val IV_LENGTH = 12

    @JvmStatic
    fun storeChannelKey(channelJid: String, key: String) {
        PrefsHelper.putString(PREFIX + channelJid, key)
    }

    private fun secretKey(channelJid: String?): SecretKeySpec? {
        val key = PrefsHelper.getString(PREFIX + channelJid, null) ?: return null
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
    }

    /** Encrypts plainText with the channel's key; the result is Base64 (for a CipherValue). */
    @JvmStatic
    fun encrypt(channelJid: String?, plainText: ByteArray): String {
        val secretKey = secretKey(channelJid)
        if (secretKey == null) {
            Timber.w("No key stored for channel %s. Cannot encrypt", channelJid)
            return ""
        }
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plainText), Base64.NO_WRAP)
    }

    @JvmStatic
    fun encryptForGroup(groupJid: String?, plainText: ByteArray): String = encrypt(groupJid, plainText)

    @JvmStatic
    fun decrypt(channelJid: String?, encrypted: ByteArray): String {
        val secretKey = secretKey(channelJid) ?: return ""
        if (encrypted.size <= IV_LENGTH) return ""
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, encrypted.copyOfRange(0, IV_LENGTH)))
            String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.e("Failed to decrypt payload of channel %s: %s", channelJid, e.toString())
            ""
        }
    }
}
