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
import java.time.Duration

/** The PIN lock (J31): set in settings, asked for when the user comes back to the app. */
@RunWith(RobolectricTestRunner::class)
class LockScreenTest {

    private val keys = intArrayOf(R.id.passcode_key_0, R.id.passcode_key_1, R.id.passcode_key_2, R.id.passcode_key_3,
        R.id.passcode_key_4, R.id.passcode_key_5, R.id.passcode_key_6, R.id.passcode_key_7, R.id.passcode_key_8, R.id.passcode_key_9)

    private fun type(screen: Activity, pin: String) {
        pin.forEach { screen.findViewById<View>(keys[it - '0']).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The settings' PIN switches open the setup screen with this mode; the user types each entry. */
    private fun setUp(mode: SetupMode, vararg entries: String) {
        val setup = Robolectric.buildActivity(PassCodeSetupActivity::class.java, PassCodeSetupActivity.Launcher.newIntent(app, mode, false)).setup()
        entries.forEach { type(setup.get(), it); pass(1100) }
        assertTrue(setup.get().isFinishing)
        setup.pause().stop().destroy()
    }

    /** The user leaves the main screen and later taps the app's icon; returns the screen the launcher opens. */
    private fun leaveAndTapTheIcon(): Intent {
        SignedIn.next!!.get().takeIf { !it.isFinishing }?.let { SignedIn.next!!.pause().stop(); it.finish() }
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        return shadowOf(launcher.get()).nextStartedActivity
    }

    @Test
    fun aPinSetInSettingsLocksTheReturningAppAndOnlyTheRightPinOpensTheScreenAskedFor() {
        SignedIn.signIn("Ann")
        assertEquals(MainActivity::class.java.name, leaveAndTapTheIcon().component!!.className)

        setUp(SetupMode.SETUP, "12345", "12345")
        val lockIntent = leaveAndTapTheIcon()
        assertEquals(LockScreenActivity::class.java.name, lockIntent.component!!.className)
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, lockIntent).setup().get()

        type(lock, "11111")
        assertEquals(app.getString(R.string.incorrect_pin), lock.findViewById<TextView>(R.id.info_text_view).text.toString())
        pass(600)
        assertNull(shadowOf(lock).nextStartedActivity)

        type(lock, "12345")
        pass(300)
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun theDuressPinWipesTheApp() {
        SignedIn.signIn("Dan")
        setUp(SetupMode.SETUP, "12345", "12345")
        setUp(SetupMode.DURESS, "12345", "54321", "54321")
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, leaveAndTapTheIcon().also { assertEquals(LockScreenActivity::class.java.name, it.component!!.className) }).setup().get()

        type(lock, "54321")

        assertNull(AccountHelper.findAccount(app))
        assertTrue(lock.isFinishing)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
