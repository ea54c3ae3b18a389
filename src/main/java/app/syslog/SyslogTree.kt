package app.syslog

import android.util.Log
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.LoggingEvent
import org.graylog2.syslog4j.SyslogConstants
import timber.log.Timber

/**
 * Timber tree that sends every line at or above [level] to a remote syslog receiver over TLS, in
 * the RFC 5424 form Rfc5424Formatter writes. With [pinning] the socket trusts only through
 * AppTrustManager (SyslogWriterConfig); without it the platform's default trust applies
 * (SyslogSenderConfig). syslog4j writes from its own thread, so logging never blocks the caller.
 */
class SyslogTree(
    val source: String?,
    val deviceId: String?,
    val appName: String?,
    val host: String,
    val port: Int,
    val level: Int,
    val pinning: Boolean,
) : Timber.Tree() {

    private val formatter = Rfc5424Formatter()

    // Connected on the first line logged, not when the tree is built.
    private val sender: SyslogTlsSender by lazy {
        val config = if (pinning) SyslogWriterConfig() else SyslogSenderConfig()
        config.host = host
        config.port = port
        SyslogTlsSender().also { it.initialize("sslTcp", config) }
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= level

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val event = LoggingEvent()
        event.level = when (priority) {
            Log.VERBOSE, Log.DEBUG -> Level.DEBUG
            Log.INFO -> Level.INFO
            Log.WARN -> Level.WARN
            else -> Level.ERROR
        }
        event.message = if (tag != null) "$tag: $message" else message
        val syslogLevel = when (priority) {
            Log.VERBOSE, Log.DEBUG -> SyslogConstants.LEVEL_DEBUG
            Log.INFO -> SyslogConstants.LEVEL_INFO
            Log.WARN -> SyslogConstants.LEVEL_WARN
            else -> SyslogConstants.LEVEL_ERROR
        }
        sender.log(syslogLevel, formatter.doLayout(event))
    }

    class Builder {
        var source: String? = null
        var deviceId: String? = null
        var appName: String? = null
        var host: String = ""
        var port: Int = 6514
        var level: Int = Log.INFO
        var pinning: Boolean = false

        fun build(): SyslogTree = SyslogTree(source, deviceId, appName, host, port, level, pinning)
    }
}
