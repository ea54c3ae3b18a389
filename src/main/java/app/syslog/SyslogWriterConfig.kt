/*
 * TLS TCP syslog config that pairs SyslogTlsSender with TlsSocketFactoryWriter, so connections use
 * the app's own trust manager.
 */
package app.syslog

import org.graylog2.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslogConfig

class SyslogWriterConfig : SSLTCPNetSyslogConfig() {
    override fun getSyslogClass(): Class<SyslogTlsSender> {
        return SyslogTlsSender::class.java
    }

    override fun getSyslogWriterClass(): Class<TlsSocketFactoryWriter> {
        return TlsSocketFactoryWriter::class.java
    }
}
