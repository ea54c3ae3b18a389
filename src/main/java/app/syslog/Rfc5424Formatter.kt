/*
 * Builds one syslog line per logback event from the priority, version 1, a timestamp with offset,
 * the device id as host, and the message.
 */
package app.syslog

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.LayoutBase
import com.fenvotor.saltim.SaltIMApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Rfc5424Formatter : LayoutBase<ILoggingEvent>() {
    override fun doLayout(event: ILoggingEvent): String {
        val currentDateTime = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.UK
        ).format(Date())
        val deviceId = SaltIMApplication.AppHelper.getDeviceId(SaltIMApplication.getInstance().applicationContext)

        // PRI = facility 1 (user-level) * 8 + severity
        return "<" + (8 + when(event.level.levelInt) {
            // DEBUG, INFO, WARN and ERROR map to severities 7, 6, 4 and 3; for example, INFO gives
            // <14>1, and TRACE falls to the else branch as 6.
            10000 -> 7
            20000 -> 6
            30000 -> 4
            40000 -> 3
            else -> 6
        }) +">1 " + currentDateTime + " " + deviceId + " android - - - " + event.formattedMessage
    }
}
