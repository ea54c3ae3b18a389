package app.syslog

import com.fenvotor.saltim.SaltIMApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Rfc5424Formatter : k.e() {
    override fun r(event: t.b_2): String {
        // XXX writes the offset as "+01:00". The time is taken when formatting, not when the event
        // happened.
        val currentDateTime = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.UK
        ).format(Date())
        val deviceId = SaltIMApplication.getDeviceId(SaltIMApplication.getInstance().applicationContext)

        // PRI = facility 1 (user-level) * 8 + severity
        return "<" + (8 + when(event.a().c) {
            10000 -> 7
            20000 -> 6
            30000 -> 4
            40000 -> 3
            else -> 6
        }) +">1 " + currentDateTime + " " + deviceId + " android - - - " + event.message
    }
}
