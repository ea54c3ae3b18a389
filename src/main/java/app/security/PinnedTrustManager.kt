package app.security

import android.util.Base64
import app.profile.AppConfig
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import timber.log.Timber

/**
 * Trusts the XMPP server only when a certificate of its chain carries a public key the profile
 * pins: the broker's SPKI_FINGERPRINTS, each the Base64 SHA-256 of a certificate's
 * SubjectPublicKeyInfo. Without pins nothing is trusted.
 */
class PinnedTrustManager : X509TrustManager {

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (chain.isNullOrEmpty()) throw CertificateException("No server certificate")
        val pins = try {
            AppConfig.getSpkis()
        } catch (e: Exception) {
            emptySet<String>()
        }
        val digest = MessageDigest.getInstance("SHA-256")
        for (certificate in chain) {
            val spki = Base64.encodeToString(digest.digest(certificate.publicKey.encoded), Base64.NO_WRAP)
            if (pins.contains(spki)) return
        }
        Timber.e("No certificate of the server's chain matches a pinned SPKI")
        throw CertificateException("Server certificate is not pinned")
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        throw CertificateException("Client certificates are not trusted")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
