/*
 * Message processor whose header is always empty, so only the message text itself is written.
 */
package app.syslog

import org.graylog2.syslog4j.impl.message.processor.SyslogMessageProcessor

class SyslogEmptyFormatter : SyslogMessageProcessor() {
    override fun createSyslogHeader(i: Int, i2: Int, localName: String?, z: Boolean, z2: Boolean): String {
        return ""
    }
}
