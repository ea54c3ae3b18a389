/*
 * Turns epoch-millisecond timestamps into display strings. formatRelativeDate compares a timestamp
 * with calendars moved back from now by whole days, giving a localized date for anything older
 * than fourteen days and string resources for last week, today, yesterday and two to six days ago.
 * formatLastActive gives just now, an HH:mm time, yesterday or a localized date. Labels come from
 * the ResourceService, and date patterns come from the device settings through the application
 * context.
 */
package app.ui.datetime

import android.text.format.DateFormat
import app.resources.ResourceService
import com.fenvotor.saltim.SaltIMApplication
import fenvotor.com.saltim.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class RelativeDateFormatter(val resources: ResourceService) {
    val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    companion object {
        @JvmStatic
        fun getCalendar(): Calendar {
            return Calendar.getInstance()
        }
    }

    fun formatRelativeDate(timestamp: Long): String {
        val cal1 = getCalendar()
        cal1.timeInMillis = timestamp

        val today = Calendar.getInstance()
        val yesterday = getCalendar(); yesterday.add(Calendar.DAY_OF_MONTH, -1)
        val twoWeeksAgo = getCalendar(); twoWeeksAgo.add(Calendar.DAY_OF_MONTH, -14)
        val lastWeek = getCalendar(); lastWeek.add(Calendar.DAY_OF_MONTH, -7)
        val twoDaysAgo = getCalendar(); twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2)
        val threeDaysAgo = getCalendar(); threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3)
        val fourDaysAgo = getCalendar(); fourDaysAgo.add(Calendar.DAY_OF_MONTH, -4)
        val fiveDaysAgo = getCalendar(); fiveDaysAgo.add(Calendar.DAY_OF_MONTH, -5)
        val sixDaysAgo = getCalendar(); sixDaysAgo.add(Calendar.DAY_OF_MONTH, -6)

        // Older than two weeks: plain date; within the last six days: a relative label
        return when {
            // Checks run top to bottom, so the first match decides the label.
            cal1.before(twoWeeksAgo) -> {
                val context = SaltIMApplication.AppHelper.getInstance().applicationContext
                // The cast needs the platform's date format to be a SimpleDateFormat; only its
                // pattern is kept, and it is reapplied with the default locale.
                val dateFormat = DateFormat.getDateFormat(context) as SimpleDateFormat
                SimpleDateFormat(dateFormat.toPattern(), Locale.getDefault()).format(timestamp)
            }

            // Before today is tested, a timestamp earlier than seven days back, or with the same
            // day of month as seven days back, gives last week; on the 15th, a timestamp on the
            // 8th lands here.
            cal1.before(lastWeek) || lastWeek[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.last_week)
            }

            // Only the day of month is compared, so on the 15th, any remaining timestamp on a 15th
            // reads as today.
            today[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.today)
            }

            yesterday[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.yesterday)
            }

            twoDaysAgo[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.two_days_ago)
            }

            threeDaysAgo[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.three_days_ago)
            }

            fourDaysAgo[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.four_days_ago)
            }

            fiveDaysAgo[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.five_days_ago)
            }

            sixDaysAgo[Calendar.DAY_OF_MONTH] == cal1[Calendar.DAY_OF_MONTH] -> {
                resources.getString(R.string.six_days_ago)
            }

            else -> {
                val context = SaltIMApplication.AppHelper.getInstance().applicationContext
                val dateFormat = DateFormat.getDateFormat(context) as SimpleDateFormat
                SimpleDateFormat(dateFormat.toPattern(), Locale.getDefault()).format(timestamp)
            }
        }
    }

    fun formatLastActive(timestamp: Long): String {
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_MONTH, -1)

        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = timestamp

        // The same calendar day requires both the year and the day of year to match.
        return if (today[Calendar.YEAR] == cal1[Calendar.YEAR] && today[Calendar.DAY_OF_YEAR] == cal1[Calendar.DAY_OF_YEAR]) {
            val thisMoment = today.time
            val thatMoment = cal1.time
            val diff = thisMoment.time - thatMoment.time
            // Under two minutes, which is 120000 ms, reads as just now; a timestamp later than now
            // gives a negative diff and lands here too.
            if (diff < TimeUnit.MINUTES.toMillis(2)) {
                resources.getString(R.string.last_active_just_now)
            } else {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp)
            }
        } else if (cal1[Calendar.YEAR] == yesterday[Calendar.YEAR] && cal1[Calendar.DAY_OF_YEAR] == yesterday[Calendar.DAY_OF_YEAR]) {
            resources.getString(R.string.yesterday)
        } else {
            val context = SaltIMApplication.AppHelper.getInstance().applicationContext
            val dateFormat = DateFormat.getDateFormat(context) as SimpleDateFormat
            SimpleDateFormat(dateFormat.toPattern(), Locale.getDefault()).format(timestamp)
        }
    }
}
