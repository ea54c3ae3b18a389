/*
 * Registers JingleIqProvider for the jingle element in the urn:xmpp:jingle:1 namespace, then
 * parses sample IQ strings with Smack's PacketParserUtils. The first test checks a
 * session-initiate offer, with an audio content and a data content, field by field. It then
 * serializes the parsed IQ with toXML, parses it again and checks the same fields a second time.
 * Two short IQs check how action names map: one action is not mapped, and the other is an older
 * spelling of source-add.
 */
package app.jingle

import android.app.Application
import jingle.JingleIq
import jingle.RtpDescription
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pe.DtlsFingerprint
import pe.IceCandidate2
import pe.IceUdpTransport
import pe.JingleAction
import pe.RtcpFeedback
import pe.RtpParameter
import pe.SctpMap
import ssrc.SsrcInfo
import ssrc.SsrcSource

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JingleIqProviderTest {

    /** As app/chat/ConnectionManager.kt registers it. */
    @Before
    fun registerProvider() {
        // The provider is added to Smack's global ProviderManager before each test, so the parse
        // calls below use it for every jingle child.
        ProviderManager.addIQProvider("jingle", "urn:xmpp:jingle:1", JingleIqProvider())
    }

    /**
     * The audio content has an opus payload with one parameter and one rtcp-fb, a header
     * extension, an SSRC source carrying ssrc-info, and an ICE transport with a fingerprint and
     * one candidate. The data content's transport carries only an sctpmap.
     */
    private val offer = "<iq xmlns='jabber:client' type='set' id='j1' from='room@conference.example/focus' to='alice@example.org/phone'>" +
        "<jingle xmlns='urn:xmpp:jingle:1' action='session-initiate' sid='s1' initiator='focus@example.org'>" +
        "<content name='audio' creator='initiator'>" +
        "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='audio'>" +
        "<payload-type id='111' name='opus' clockrate='48000' channels='2'>" +
        "<parameter name='minptime' value='10'/>" +
        "<rtcp-fb xmlns='urn:xmpp:jingle:apps:rtp:rtcp-fb:0' type='transport-cc'/></payload-type>" +
        "<rtp-hdrext xmlns='urn:xmpp:jingle:apps:rtp:rtp-hdrext:0' id='1' uri='urn:ietf:params:rtp-hdrext:ssrc-audio-level'/>" +
        "<source xmlns='urn:xmpp:jingle:apps:rtp:ssma:0' ssrc='4242'>" +
        "<parameter name='msid' value='stream track'/>" +
        "<ssrc-info xmlns='http://jitsi.org/jitmeet' owner='room@conference.example/bob1'/></source>" +
        "</description>" +
        "<transport xmlns='urn:xmpp:jingle:transports:ice-udp:1' ufrag='uf' pwd='pw'>" +
        "<fingerprint xmlns='urn:xmpp:jingle:apps:dtls:0' hash='sha-256' setup='actpass'>AB:CD</fingerprint>" +
        "<candidate foundation='1' component='1' protocol='udp' priority='2130706431' ip='10.0.0.2' port='10000' type='host' generation='0'/>" +
        "</transport></content>" +
        "<content name='data'><description xmlns='urn:xmpp:jingle:apps:rtp:1' media='application'/>" +
        "<transport xmlns='urn:xmpp:jingle:transports:ice-udp:1' ufrag='uf' pwd='pw'>" +
        "<sctpmap xmlns='urn:xmpp:jingle:transports:dtls-sctp:1' number='5000' protocol='webrtc-datachannel' streams='1024'/>" +
        "</transport></content>" +
        "</jingle></iq>"

    @Test
    fun sessionInitiateReadsAsTheCallCodeWalksIt() {
        val iq = PacketParserUtils.parseStanza<JingleIq>(offer)
        // The offer is checked as parsed, then written back with toXML and parsed again. The
        // second check fails unless the output keeps every element and attribute asserted below.
        assertSessionInitiate(iq)
        // What the IQ writes parses back to the same offer.
        assertSessionInitiate(PacketParserUtils.parseStanza(iq.toXML().toString()))
    }

    private fun assertSessionInitiate(iq: JingleIq) {
        assertEquals(JingleAction.SESSION_INITIATE, iq.action)
        assertEquals("s1", iq.sid)
        // Destructuring needs at least two contents, taken in document order: first the audio
        // content, then the data content.
        val (audio, data) = iq.contents
        assertEquals("audio", audio.name)
        val description = audio.getFirstChildElement(RtpDescription::class.java)
        val payload = description.payloadTypes.single()
        // getIntAttribute takes the fallback first. For id the fallback is -1, which would not
        // equal 111 if the attribute were missing.
        assertEquals(111, payload.getIntAttribute(-1, "id"))
        // For channels the fallback is 1, and the offer gives 2.
        assertEquals(2, payload.getIntAttribute(1, "channels"))
        // getExtensions selects children by class, so the parameter and the rtcp-fb inside the
        // payload type must each parse into their own class.
        assertEquals("10", payload.getExtensions(RtpParameter::class.java).single().getAttribute("value"))
        assertEquals("transport-cc", payload.getExtensions(RtcpFeedback::class.java).single().getAttribute("type"))
        assertEquals("1", description.headerExtensions.single().getAttribute("id"))
        val source = description.getExtensions(SsrcSource::class.java).single()
        assertEquals("4242", source.getAttribute("ssrc"))
        // ssrc-info sits inside source in a different namespace and must still come back as a
        // typed child with its owner attribute.
        assertEquals("room@conference.example/bob1", source.getFirstChildElement(SsrcInfo::class.java).getAttribute("owner"))
        val transport = audio.getFirstChildElement(IceUdpTransport::class.java)
        assertEquals("uf", transport.getAttribute("ufrag"))
        val fingerprint = transport.getFirstChildElement(DtlsFingerprint::class.java)
        assertEquals("sha-256", fingerprint.getAttribute("hash"))
        // The fingerprint's value is the element's text content, not one of its attributes.
        assertEquals("AB:CD", fingerprint.value)
        val candidate = transport.getExtensions(IceCandidate2::class.java).single()
        assertEquals("host", candidate.type)
        assertEquals(10000, candidate.getIntAttribute(-1, "port"))
        // Only the sctpmap inside the data content's transport is checked here. Its number
        // attribute reads back through port.
        val sctpMap = data.getFirstChildElement(IceUdpTransport::class.java).getFirstChildElement(SctpMap::class.java)
        assertEquals(5000, sctpMap.port)
        assertEquals("webrtc-datachannel", sctpMap.protocol)
        assertEquals(1024, sctpMap.streams)
    }

    @Test
    fun actionsTheCallCodeDoesNotHandleReadAsNone() {
        val iq = PacketParserUtils.parseStanza<JingleIq>(
            "<iq xmlns='jabber:client' type='set' id='j2'><jingle xmlns='urn:xmpp:jingle:1' action='transport-info' sid='s1'/></iq>")

        // transport-info is not mapped, so action reads null. With no content children the
        // contents list is empty rather than null.
        assertNull(iq.action)
        assertEquals(0, iq.contents.size)
    }

    @Test
    fun oldSourceAddNameIsKeptApart() {
        val iq = PacketParserUtils.parseStanza<JingleIq>(
            "<iq xmlns='jabber:client' type='set' id='j3'><jingle xmlns='urn:xmpp:jingle:1' action='addsource' sid='s1'/></iq>")

        // The older addsource name maps to the same ADD_SOURCE action.
        assertEquals(JingleAction.ADD_SOURCE, iq.action)
    }
}
