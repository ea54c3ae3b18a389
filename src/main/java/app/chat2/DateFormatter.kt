package app.chat2

import app.resources.ResourceService
import java.text.DecimalFormat
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import java.util.TimeZone

class DateFormatter (
    resourceService: ResourceService
) {
    companion object {
        // TODO Present relative, readable date time depending on the distance to now:
        //  "Now",
        //  "2 min",
        //  "Yesterday",
        //  "Last Wednesday",
        //  "Nov 09",
        //  "Aug 11", ...
        //  - Using string resources
        //  - Handle locale, DST etc
        fun formatDateTime(dateTime: String): String {
            // Expects an ISO-8601 date-time with offset or zone. Any other text throws
            // DateTimeParseException.
            val zonedDateTime = ZonedDateTime.parse(dateTime)

            val instant = zonedDateTime.toInstant()
            val times = LocalDateTime.ofInstant(instant, TimeZone.getDefault().toZoneId())
            // Converts to the default time zone and shows the full month name in the default
            // locale. The hour is not padded and the minute is padded to two digits, so hour 9,
            // minute 5 gives "9:05".
            return "${times.dayOfMonth} ${times.month.getDisplayName(
                TextStyle.FULL,
                Locale.getDefault()
            )} ${times.year}, ${times.hour}:${DecimalFormat("00").format(times.minute)}"
        }
    }
}
