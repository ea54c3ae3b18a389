package app.chat2

import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import fenvotor.com.saltim.R
import stubs.ntp.NtpServer

/**
 * The clock check (J38): each time the signed-in app comes back to the foreground with the
 * device's automatic time off, it asks the NTP server (the stand-in on this machine); with it on, it does not.
 * When the server's time and the device's differ by more than the limit, the main screen asks to correct the clock.
 */
@RunWith(RobolectricTestRunner::class)
class ClockCheckTest {

    /** The main screen leaves and comes back: the process goes to the background and to the foreground again. */
    private fun awayAndBack() {
        val main = SignedIn.next!!
        main.pause().stop()
        SignedIn.until("the app in the background") { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.CREATED }
        main.restart().resume()
        SignedIn.until("the app in the foreground") { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.RESUMED }
    }

    /** The main screen shows its time-error dialog. */
    private fun timeErrorShown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.incorrect_time_description)

    @Test
    fun comingBackWithAutomaticTimeOffAsksTheNtpServerAndWithItOnDoesNotAClockOffByMoreThanTheLimitRaisesTheDialog() {
        NtpServer.start().use { ntp ->
            System.setProperty("saltim.ntp.host", "127.0.0.1")
            System.setProperty("saltim.ntp.port", ntp.port().toString())
            try {
                SignedIn.signIn("Tim Clock")
                Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
                awayAndBack()
                Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
                awayAndBack()
                SignedIn.until("the NTP request") { ntp.requests.get() > 0 }
                Thread.sleep(1000)
                assertEquals("one request: the return with automatic time off", 1, ntp.requests.get())
                assertFalse(timeErrorShown())

                ntp.clockOffsetMillis = 2 * 60_000L // the device's clock is two minutes behind
                awayAndBack()
                SignedIn.until("the time-error dialog") { timeErrorShown() }
            } finally {
                System.clearProperty("saltim.ntp.host")
                System.clearProperty("saltim.ntp.port")
            }
        }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
