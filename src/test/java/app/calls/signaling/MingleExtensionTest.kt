/*
 * Builds a conference OFFER as a Smack message, turns it into XML and parses it back through
 * Smack's provider registry. It then checks that the conference id, action, body and extra
 * attributes survive the round trip. It also checks that the two static filters route the message
 * one way only. The @Before registration has to run before the parse, since the parser finds the
 * MingleParser only through that registration.
 */
package app.calls.signaling

import android.app.Application
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MingleExtensionTest {

    /** As app/calls/signaling/CallManager2.kt and voip/ConferenceManager.kt register it. */
    @Before
    fun registerProvider() {
        // The parse hands this element to MingleParser only when the element name and namespace in
        // the serialised XML match this pair.
        ProviderManager.addExtensionProvider("mingle", "http://www.saltim.com/sm", MingleExtension.MingleParser())
    }

    @Test
    fun conferenceSignalReachesOnlyTheConferenceListener() {
        // The body holds angle brackets, so the round trip also checks that they are escaped in
        // the XML and restored by the parser.
        val sent = MingleExtension.create("bob@example.org/phone", "m1", "room-9",
            MingleExtension.MingleAction.OFFER, "v=0 <sdp>", hashMapOf("video" to "1"))

        val got = PacketParserUtils.parseStanza<Message>(sent.toXML().toString())

        val mingle = got.getExtension<MingleExtension>(MingleExtension.ELEMENT_NAME, MingleExtension.NAMESPACE)
        assertEquals("room-9", mingle.conferenceId)
        assertEquals(MingleExtension.MingleAction.OFFER, mingle.action)
        assertEquals("v=0 <sdp>", mingle.body)
        assertEquals("1", mingle.extraAttributes["video"])
        // A message with a conference id set must pass the conference filter and fail its
        // opposite, so a conference signal is handled by one listener.
        assertTrue(MingleExtension.conferenceFilter.accept(got))
        assertFalse(MingleExtension.noConferenceFilter.accept(got))
    }
}
