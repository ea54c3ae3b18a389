/*
 * Socket writer whose TLS connections check server certificates with PinnedTrustManager instead of
 * the default trust store.
 */
package app.syslog

import app.security.PinnedTrustManager as AppTrustManager
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import org.graylog2.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslogWriter

class TlsSocketFactoryWriter : SSLTCPNetSyslogWriter() {
    override fun obtainSocketFactory(): SocketFactory {
        val context = SSLContext.getInstance("TLS")
        // No key managers are passed, so no client certificate is offered.
        context.init(null, arrayOf<TrustManager>(AppTrustManager()), null)
        return context.socketFactory
    }
}
