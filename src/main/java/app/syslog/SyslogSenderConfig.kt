/*
 * TLS TCP syslog config that makes syslog4j instantiate SyslogTlsSender as its client.
 */
package app.syslog

import org.graylog2.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslogConfig

class SyslogSenderConfig : SSLTCPNetSyslogConfig() {
    override fun getSyslogClass(): Class<SyslogTlsSender> {
        return SyslogTlsSender::class.java
    }
}
