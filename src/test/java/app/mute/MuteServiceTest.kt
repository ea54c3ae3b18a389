/*
 * Checks that MuteService keeps a mute for each JID only while its duration has not run out, that
 * choosing a zero duration removes it, and that a stored duration string maps to a display name.
 * Every read goes back through the same service that did the writing.
 */
package app.mute

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.device.PreferenceService
import app.profile.MuteStatus
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MuteServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * MuteService sits on a PreferenceService over the same application context, so what
     * setMuteStatus writes is what getMuteStatus reads back.
     */
    private val muteService = MuteService(context, PreferenceService(context, GlobalScope, null))
    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
     */
    private val eightHours = 28800000L

    @Test
    fun aMuteHoldsPerJidUntilItExpires() {
        muteService.setMuteStatus("alice_at_corp.com@xmpp.host", MuteStatus(eightHours))
        // The second argument puts the start one millisecond further back than the duration, so
        // start plus duration falls just before now.
        muteService.setMuteStatus("team@groups.host", MuteStatus(eightHours, System.currentTimeMillis() - eightHours - 1))

        val alice = muteService.getMuteStatus("alice_at_corp.com@xmpp.host")
        assertNotNull(alice)
        assertTrue(alice!!.shouldMute())
        // The duration reads back unchanged as a Long.
        assertEquals(eightHours, alice.duration)
        // Eight hours and a millisecond ago: run out, so the group reads as unmuted.
        assertNull(muteService.getMuteStatus("team@groups.host"))
        // A JID that was never muted also reads as null, the same as an expired one.
        assertNull(muteService.getMuteStatus("bob_at_corp.com@xmpp.host"))
    }

    @Test
    fun choosingUnmutedClearsTheMute() {
        muteService.setMuteStatus("alice_at_corp.com@xmpp.host", MuteStatus(eightHours))
        // Storing MuteStatus(0) over an active mute leaves no status at all, not a zero-length
        // one.
        muteService.setMuteStatus("alice_at_corp.com@xmpp.host", MuteStatus(0))
        assertNull(muteService.getMuteStatus("alice_at_corp.com@xmpp.host"))
    }

    @Test
    fun theInfoScreensNameTheStoredDuration() {
        // The name is looked up from the duration's text form, so the stored value is passed as a
        // string.
        assertEquals("8 hours", muteService.getMuteDurationName(eightHours.toString()))
        // The literal text "null" names the unmuted state.
        assertEquals("Unmuted", muteService.getMuteDurationName("null"))
    }
}
