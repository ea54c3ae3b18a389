package app.syslog

/**
 * Same sender class as SyslogWriterConfig, but the inherited writer class is kept.
 */
class SyslogSenderConfig : ti.a_2() {
    override fun r(): Class<SyslogTlsSender> {
        return SyslogTlsSender::class.java
    }
}
