/*
 * Drives the signed-in main screen against the local stub servers until the portal's hello answer
 * has taken effect. It then checks the result: policy values copied into preferences, a forced or
 * offered upgrade, or the suspended screen. helloUntil pauses and resumes the screen to send
 * hellos and gathers every activity the app starts. Where a test changes the backend's policy or
 * latest version, it undoes the change in a finally block, because the same servers serve every
 * test class.
 */
package com.fenvotor.saltim.api

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.TextView
import com.fenvotor.saltim.testing.SignedIn
import com.fenvotor.saltim.testing.SignedIn.app
import com.fenvotor.saltim.ui.activities.ClientSuspendedActivity
import com.fenvotor.saltim.ui.activities.ForcedUpgradeActivity
import com.google.gson.JsonParser
import fenvotor.com.saltim.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hello (J4): the main screen says hello as it resumes and applies the portal's answer. */
@RunWith(RobolectricTestRunner::class)
class HelloTest {

    /**
     * This is the backend the app talks to, so changes made to it here shape the hello answers.
     */
    private val backend = SignedIn.servers()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** The main screen resumes every 3 s of real time (each time it says hello) until [done]; returns the screens the app started. */
    private fun helloUntil(what: String, done: (List<Intent>) -> Boolean): List<Intent> {
        // next is the main screen controller that signIn leaves behind, so each test has to sign
        // in before polling.
        val main = SignedIn.next!!
        val started = ArrayList<Intent>()
        var again = 0L
        // until keeps running the block until it returns true, with 60 as its limit.
        SignedIn.until(what, 60) {
            // This drains every activity started since the last poll; generateSequence stops at
            // the first null from nextStartedActivity.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started.add(it) }
            // again holds the time the next hello is due: starting at 0 makes the first poll
            // resume at once, and each resume pushes it 3000 ms ahead, so a poll at t is followed
            // by the next hello no earlier than t+3000.
            if (System.currentTimeMillis() >= again) { again = System.currentTimeMillis() + 3000; main.pause().resume() }
            done(started)
        }
        return started
    }

    /**
     * Finds the first started intent whose component names the given activity class, or null.
     */
    private fun List<Intent>.of(screen: Class<*>) = firstOrNull { it.component?.className == screen.name }

    @Test
    fun thePortalsPolicyChangesTheSettingsAndANewerMinimumVersionForcesTheUpgrade() {
        SignedIn.signIn("Ann")
        // The expected outcome is the ttl values stored as strings: "604800" under
        // retention_period and "3600" under burn_settings, a key that differs from the policy's
        // autoburn.
        backend.policy.add("retention_period", JsonParser.parseString("{\"ttl\":604800}"))
        backend.policy.add("autoburn", JsonParser.parseString("{\"ttl\":3600}"))
        // The other test sets a lower min_version and gets only an offer; this one's min_version
        // is the case that forces the upgrade.
        backend.latest = JsonParser.parseString("{\"version\":\"12.1.0\",\"min_version\":\"12.0.0\",\"url\":\"https://updates.invalid/app\"}").asJsonObject
        val started = try {
            helloUntil("the forced upgrade") { it.of(ForcedUpgradeActivity::class.java) != null }
        } finally {
            // This restores the shared backend even if polling fails, so later tests see no policy
            // or version override.
            backend.policy.remove("retention_period"); backend.policy.remove("autoburn"); backend.latest = null
        }

        assertEquals("604800", prefs.getString("retention_period", null))
        assertEquals("3600", prefs.getString("burn_settings", null))
        // The captured intent is replayed into a real activity to check what the screen shows.
        val upgrade = Robolectric.buildActivity(ForcedUpgradeActivity::class.java, started.of(ForcedUpgradeActivity::class.java)).setup().get()
        assertEquals("Minimum Version: 12.0.0", upgrade.findViewById<TextView>(R.id.minVersionText).text.toString())
        upgrade.findViewById<TextView>(R.id.upgradeNowButton).performClick() // opens the portal's download address
        // Clicking upgrade must start a view intent for exactly the url from the portal's answer.
        assertEquals(Intent.ACTION_VIEW to "https://updates.invalid/app", shadowOf(upgrade).nextStartedActivity.let { it.action to it.dataString })
    }

    @Test
    fun aNewerVersionAboveTheMinimumIsOnlyOffered() {
        SignedIn.signIn("Bea")
        backend.latest = JsonParser.parseString("{\"version\":\"12.1.0\",\"min_version\":\"11.0.0\",\"url\":\"https://updates.invalid/app\"}").asJsonObject
        val upgrades = app.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE)
        val started = try {
            // The offer shows up only as the upgrade_available flag in upgrade.prefs, so polling
            // ends once that flag is true.
            helloUntil("the upgrade offer") { upgrades.getBoolean("upgrade_available", false) }
        } finally {
            backend.latest = null
        }

        // Within the same polls that raised the offer flag, no forced upgrade may have been
        // started.
        assertEquals(null, started.of(ForcedUpgradeActivity::class.java))
    }

    @Test
    fun aSuspendedClientIsSentToTheSuspendedScreen() {
        val jid = SignedIn.signIn("Sue")
        // Adding the JID to the suspended set should make the next hello answer send this client
        // to the suspended screen.
        backend.suspended.add(jid)

        val started = helloUntil("the suspended screen") { it.of(ClientSuspendedActivity::class.java) != null }

        // The suspended screen, built from the intent the app started, must show its
        // contact-support button.
        assertTrue(Robolectric.buildActivity(ClientSuspendedActivity::class.java, started.of(ClientSuspendedActivity::class.java))
            .setup().get().findViewById<TextView>(R.id.contact_support_button).isShown)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun servers() { SignedIn.servers() }
    }
}
