package app.syslog

class SyslogWriterConfig : ti.a_2() {
    /**
     * Selects the TLS sender and a writer whose sockets trust through AppTrustManager.
     */
    override fun r(): Class<SyslogTlsSender> {
        return SyslogTlsSender::class.java
    }

    override fun A(): Class<TlsSocketFactoryWriter> {
        return TlsSocketFactoryWriter::class.java
    }
}
