/*
 * Drives the PIN lock through Robolectric screens: a signed-in account, a PIN typed on the setup
 * screen's keypad, and then either the launcher or a return from the background deciding whether
 * LockScreenActivity starts. The helpers type digits by clicking key views and move the main
 * looper's clock forward so delayed steps run. The tests share SignedIn's state, chiefly
 * SignedIn.next as the live main screen, so leaveAndTapTheIcon and awayAndBack only work after
 * signIn. A wipe is checked by AccountHelper.findAccount returning null.
 */
package com.fenvotor.saltim.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AccountHelper
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity.SetupMode
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertFalse
import java.time.Duration

/** The PIN lock (J31): set in settings, asked for when the user comes back to the app. */
@RunWith(RobolectricTestRunner::class)
class LockScreenTest {

    /**
     * Indexed by digit value, so keys[3] is the view of key 3; type relies on this order.
     */
    private val keys = intArrayOf(R.id.passcode_key_0, R.id.passcode_key_1, R.id.passcode_key_2, R.id.passcode_key_3,
        R.id.passcode_key_4, R.id.passcode_key_5, R.id.passcode_key_6, R.id.passcode_key_7, R.id.passcode_key_8, R.id.passcode_key_9)

    private fun type(screen: Activity, pin: String) {
        // it - '0' turns a digit character into its index, so '5' clicks keys[5]. Idling
        // afterwards runs whatever the clicks posted to the main looper.
        pin.forEach { screen.findViewById<View>(keys[it - '0']).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves the main looper's clock forward by ms, so delayed work posted by a screen runs without
     * real waiting.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The settings' PIN switches open the setup screen with this mode; the user types each entry. */
    private fun setUp(mode: SetupMode, vararg entries: String) {
        val setup = Robolectric.buildActivity(PassCodeSetupActivity::class.java, PassCodeSetupActivity.Launcher.newIntent(app, mode, false)).setup()
        // The 1100 ms after each entry lets the screen move from one entry to the next; for SETUP
        // the two entries are the PIN and the same PIN again.
        entries.forEach { type(setup.get(), it); pass(1100) }
        // A setup screen still open means an entry was not accepted, so the test fails here rather
        // than later.
        assertTrue(setup.get().isFinishing)
        // Ends this screen's lifecycle before any later screen is built.
        setup.pause().stop().destroy()
    }

    /** The user leaves the main screen and later taps the app's icon; returns the screen the launcher opens. */
    private fun leaveAndTapTheIcon(): Intent {
        // Only a main screen that is still showing is paused, stopped and finished, so a second
        // call after the first does nothing; SignedIn.next must be set, or the !! throws.
        SignedIn.next!!.get().takeIf { !it.isFinishing }?.let { SignedIn.next!!.pause().stop(); it.finish() }
        // Built with the package's launch intent, as a tap on the icon would be; the activity it
        // starts next is what the caller checks.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        return shadowOf(launcher.get()).nextStartedActivity
    }

    @Test
    fun aPinSetInSettingsLocksTheReturningAppAndOnlyTheRightPinOpensTheScreenAskedFor() {
        SignedIn.signIn("Ann")
        // With no PIN set, the launcher goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, leaveAndTapTheIcon().component!!.className)

        setUp(SetupMode.SETUP, "12345", "12345")
        // a reset begun with the right PIN and then left with back keeps the PIN on
        val reset = Robolectric.buildActivity(PassCodeSetupActivity::class.java, PassCodeSetupActivity.Launcher.newIntent(app, SetupMode.RESET, false)).setup()
        type(reset.get(), "12345")
        pass(1100)
        reset.get().onBackPressed()
        reset.pause().stop().destroy()
        val lockIntent = leaveAndTapTheIcon()
        assertEquals(LockScreenActivity::class.java.name, lockIntent.component!!.className)
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, lockIntent).setup().get()

        type(lock, "11111")
        assertEquals(app.getString(R.string.incorrect_pin), lock.findViewById<TextView>(R.id.info_text_view).text.toString())
        pass(600)
        assertNull(shadowOf(lock).nextStartedActivity)

        type(lock, "12345")
        // The 300 ms lets the lock screen's delayed step run before checking that it opened
        // MainActivity and finished.
        pass(300)
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
        assertTrue(lock.isFinishing)
    }

    /** From the main screen's menu, settings: the auto-lock row's dialog, the choice shown as [choice]. */
    private fun chooseAutoLock(choice: Int) {
        val main = SignedIn.next!!
        shadowOf(main.get()).clickMenuItem(R.id.settings_item)
        // The settings screen is built from the intent that the menu click started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.pause().get()).nextStartedActivity).setup()
        // with a PIN set, the reset row says what its switch does
        val reset = settings.get().findViewById<TextView>(R.id.reset_app_description)
        // Checked as a pair, so one assertion covers both the visibility and the text.
        assertEquals(View.VISIBLE to app.getString(R.string.settings_reset_app_description), reset.visibility to reset.text.toString())
        settings.get().findViewById<View>(R.id.autolock_timeout_title).performClick()
        // choice is the id of a view in the auto-lock dialog, for example
        // R.id.auto_lock_thirty_seconds.
        ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
        settings.pause().stop().destroy()
        main.resume()
    }

    /** The user leaves the main screen (the app goes to the background) and comes back to it. */
    private fun awayAndBack(): Activity {
        val main = SignedIn.next!!
        main.pause().stop()
        // The app counts as in the background once ProcessLifecycleOwner drops to CREATED.
        SignedIn.until("the app in the background") { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.CREATED }
        // Clears earlier starts, so the only start seen afterwards comes from the restarted
        // screen.
        shadowOf(app).clearNextStartedActivities()
        // 20 ms away is far under thirty seconds but more than the immediate setting, and this
        // splits the test's two cases.
        Thread.sleep(20) // away a moment
        return main.restart().get()
    }

    @Test
    fun theAppComingBackPastTheAutoLockTimeoutShowsTheLockScreen() {
        SignedIn.signIn("Liv")
        setUp(SetupMode.SETUP, "12345", "12345")

        chooseAutoLock(R.id.auto_lock_thirty_seconds)
        val within = awayAndBack()
        assertNull(shadowOf(within).nextStartedActivity)
        assertFalse(within.isFinishing)

        // awayAndBack leaves main restarted but not resumed, so it is resumed before the menu is
        // used.
        SignedIn.next!!.resume()
        chooseAutoLock(R.id.auto_lock_immediate)
        val past = awayAndBack()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(past).nextStartedActivity.component!!.className)
        assertTrue(past.isFinishing)
    }

    @Test
    fun theDuressPinWipesTheApp() {
        SignedIn.signIn("Dan")
        setUp(SetupMode.SETUP, "12345", "12345")
        // For DURESS, the entries are the PIN already set, followed by the duress PIN twice.
        setUp(SetupMode.DURESS, "12345", "54321", "54321")
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, leaveAndTapTheIcon().also { assertEquals(LockScreenActivity::class.java.name, it.component!!.className) }).setup().get()

        // The wipe is checked straight after typing, with no extra looper time passed.
        type(lock, "54321")

        assertNull(AccountHelper.findAccount(app))
        assertTrue(lock.isFinishing)
    }

    @Test
    fun tenWrongPinsInARowWipeTheAppWithResetOnAlsoAcrossAReopenedLockScreen() {
        SignedIn.signIn("Wes")
        setUp(SetupMode.SETUP, "12345", "12345")
        // Turns on wiping the app after repeated wrong PINs.
        app.preferenceService.putBoolean("pin_wipe", true)
        val lockIntent = leaveAndTapTheIcon()
        val first = Robolectric.buildActivity(LockScreenActivity::class.java, lockIntent).setup()
        // Nine wrong PINs, each followed by 600 ms, still leave the account in place.
        repeat(9) { type(first.get(), "11111"); pass(600) }
        assertTrue(AccountHelper.findAccount(app) != null)
        first.pause().stop().destroy()

        // A new lock screen from the same intent: its single wrong PIN is the tenth one, so the
        // failure count outlives the destroyed first screen.
        val reopened = Robolectric.buildActivity(LockScreenActivity::class.java, lockIntent).setup().get()
        type(reopened, "11111")
        assertNull(AccountHelper.findAccount(app))
        assertTrue(reopened.isFinishing)
    }

    companion object {
        /**
         * Runs SignedIn.servers once, before any test in the class.
         */
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
