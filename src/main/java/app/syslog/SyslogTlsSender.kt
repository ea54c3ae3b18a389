/*
 * TLS syslog client that sends each message through SyslogEmptyFormatter, so no syslog4j header is
 * prepended.
 */
package app.syslog

import org.graylog2.syslog4j.SyslogMessageProcessorIF
import org.graylog2.syslog4j.SyslogRuntimeException
import org.graylog2.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslog

class SyslogTlsSender : SSLTCPNetSyslog() {
    val frameBuilder: SyslogEmptyFormatter = SyslogEmptyFormatter()

    override fun log(i: Int, s: String?) {
        syslogConfig.isUseStructuredData
        // Every plain log call is routed through the empty-header processor.
        log(frameBuilder, i, s)
    }

    override fun getMessageProcessor(): SyslogMessageProcessorIF = frameBuilder

    override fun log(e1: SyslogMessageProcessorIF, i: Int, s: String?) {
        try {
            // A null message is sent as an empty string.
            write(e1, i, f(s), "")
        }
        catch (e: SyslogRuntimeException) {
            // Failures go to the backlog with the underlying cause when one exists, and the
            // exception is rethrown only if the config asks for it.
            if (e.cause != null) backLog(i, s, e.cause)
            else backLog(i, s, e)

            if (syslogConfig.isThrowExceptionOnWrite) throw e
        }
    }

    fun f(s: String?): String {
        return s ?: ""
    }
}
