package app.syslog

import org.graylog2.syslog4j.SyslogRuntimeException
import org.graylog2.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslog

class SyslogTlsSender : SSLTCPNetSyslog() {
    val frameBuilder: SyslogEmptyFormatter = SyslogEmptyFormatter()

    override fun B0(i: Int, s: String?) {
        l.B()
        e(frameBuilder, i, s)
    }

    /**
     * Returns the same formatter instance on every call.
     */
    override fun c(): ni.e = frameBuilder

    override fun e(e1: ni.e, i: Int, s: String?) {
        try {
            h(e1, i, s)
        }
        catch (e: SyslogRuntimeException) {
            // Reports the underlying cause when there is one, otherwise the exception itself.
            if (e.cause != null) a(i, s, e.cause)
            else a(i, s, e)

            l.u()
        }
    }

    /**
     * A null message is sent as an empty string.
     */
    override fun f(s: String?): String {
        return s ?: ""
    }
}
