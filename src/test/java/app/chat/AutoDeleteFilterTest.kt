/*
 * Checks AutoDeleteFilter's cutoff decision against the retention_period preference. Messages
 * carrying a DelayInformation stamp stand for offline messages delivered late. The test changes
 * the preference between asserts on the same filter instance, so it relies on the filter reading
 * the current value at each call rather than at construction.
 */
package app.chat

import android.app.Application
import app.device.PreferenceService
import fenvotor.com.saltim.R
import kotlinx.coroutines.GlobalScope
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoDeleteFilterTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceService(context, GlobalScope, null)
    private val filter = AutoDeleteFilter(preferences)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 86_400_000L

    /**
     * The delay stamp is set to now minus the given age, so the filter sees a message sent that
     * long ago.
     */
    private fun deliveredLate(sentMillisAgo: Long) =
        Message().apply { addExtension(DelayInformation(Date(System.currentTimeMillis() - sentMillisAgo))) }

    @Test
    fun lateMessagesOlderThanTheRetentionPeriodAreCutOff() {
        // retention off: even a week-old offline message is kept, also once Disabled is chosen
        assertFalse(filter.isBeforeCutoff(deliveredLate(7 * day)))
        preferences.putString("retention_period", context.resources.getStringArray(R.array.delete_settings_value)[0])
        assertFalse(filter.isBeforeCutoff(deliveredLate(7 * day)))

        // 86400 is one day in seconds: a message two days old falls before the cutoff, and one
        // sent an hour ago (day / 24) does not.
        preferences.putString("retention_period", "86400")
        assertTrue(filter.isBeforeCutoff(deliveredLate(2 * day)))
        assertFalse(filter.isBeforeCutoff(deliveredLate(day / 24)))
        // a live message carries no delay information
        assertFalse(filter.isBeforeCutoff(Message()))
    }
}
