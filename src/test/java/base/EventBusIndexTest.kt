/*
 * Checks that the default EventBus has exactly one generated subscriber index and that it covers
 * the application class. Posting a CollabInviteEvent to that bus must make the application raise
 * its collaboration-invitation notification.
 */
package base

import android.app.NotificationManager
import collab.CollabInviteEvent
import com.fenvotor.saltim.SaltIMApplication
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The default bus as the application's start installs it, with the index kapt generates. */
@RunWith(RobolectricTestRunner::class)
class EventBusIndexTest {

    @Test
    fun anEventPostedOnTheAppsBusReachesTheAppsOwnSubscriberThroughTheIndex() {
        val app = RuntimeEnvironment.getApplication() as SaltIMApplication
        val bus = EventBus.getDefault()
        // The bus's toString reports its index count; the assertion message shows the whole string
        // when the count is not 1.
        assertTrue(bus.toString(), bus.toString().contains("indexCount=1"))
        // The generated index must hold subscriber info for the application class itself.
        assertNotNull(EventBusIndex().getSubscriberInfo(SaltIMApplication::class.java))

        bus.post(CollabInviteEvent())

        // The notification is read with id 4 straight after the post, with no looper idling
        // between them.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4)
        assertEquals(app.getString(R.string.invitation_to_collaborate),
            shadowOf(shown).contentTitle.toString())
    }
}
