package hawk

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * One Hawk-signed request (the "hawk.1.header" scheme): the MAC covers timestamp, nonce, method,
 * path, host, port and the ext value. The pre-shared key, when set, travels as ext, so it is part
 * of the MAC; ApiUtils then strips it from the header text, and the server adds its own copy back
 * before checking the MAC.
 */
class HawkRequest private constructor(
    val method: String,
    val path: String,
    val host: String,
    val port: Int,
    val id: String,
    private val key: String,
    val algorithm: HashAlgorithm,
    val timestamp: Long,
    val nonce: String,
    val ext: String?
) {

    /** The normalized string the MAC is computed over. */
    fun normalizedString(): String =
        "hawk.1.header\n$timestamp\n$nonce\n${method.uppercase()}\n$path\n${host.lowercase()}\n$port\n\n${ext ?: ""}\n"

    fun mac(): String {
        val mac = Mac.getInstance(algorithm.macName)
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm.macName))
        return Base64.encodeToString(mac.doFinal(normalizedString().toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun toHawkHeader(): HawkHeader = HawkHeader(id, timestamp, nonce, mac(), ext)

    class HawkHeader(val id: String, val timestamp: Long, val nonce: String, val mac: String, val ext: String?) {
        override fun toString(): String {
            val extPart = if (ext != null) ", ext=\"$ext\"" else ""
            return "Hawk id=\"$id\", ts=\"$timestamp\", nonce=\"$nonce\"$extPart, mac=\"$mac\""
        }
    }

    class Builder(private val method: String, private val path: String, private val host: String, private val port: Int) {
        private var id: String? = null
        private var key: String? = null
        private var algorithm = HashAlgorithm.SHA_256
        private var timestamp: Long = System.currentTimeMillis() / 1000
        private var nonce: String = ""
        private var psk: String? = null

        fun setCredentials(id: String, key: String, algorithm: HashAlgorithm) = apply {
            this.id = id
            this.key = key
            this.algorithm = algorithm
        }

        /** timestamp in seconds. */
        fun setTimestampAndNonce(timestamp: Long, nonce: String) = apply {
            this.timestamp = timestamp
            this.nonce = nonce
        }

        fun setPsk(psk: String) = apply { this.psk = psk }

        fun build(): HawkRequest = HawkRequest(
            method, path, host, port, checkNotNull(id) { "Hawk credentials not set" }, checkNotNull(key) { "Hawk credentials not set" },
            algorithm, timestamp, nonce, psk
        )
    }

    companion object {
        /** Requests go over https, so the port in the MAC is 443 unless given. */
        @JvmStatic
        @JvmOverloads
        fun create(method: String, path: String, host: String, port: Int = 443): Builder = Builder(method, path, host, port)
    }
}
