/*
 * Turns incoming Jingle IQs into WebRTC actions for the conference held by ConferenceManager. A
 * session-initiate is rebuilt, content by content, into SDP offer text: RTP m-sections for audio
 * or video, and an SCTP m-section for data. The BUNDLE group is then cut down to audio, a peer is
 * added to the active conference, the offer is set as its remote description, and participants are
 * synced. Source-add and source-remove each log the IQ and call syncParticipants, with accept true
 * or false. The reply is the empty result IQ built before any handling, whichever branch runs.
 */
package com.fenvotor.saltim.voip

import android.text.TextUtils as TextUtils2
import ssrc.SsrcSource
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import jingle.JingleContent
import jingle.JingleIq
import jingle.RtpDescription
import pe.DtlsFingerprint
import pe.IceCandidate2
import pe.IceUdpTransport
import pe.JingleAction
import pe.PayloadType
import pe.RtcpFeedback
import pe.RtpParameter
import pe.SctpMap
import timber.log.Timber
import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayList
import java.util.HashMap

/*
 * This class handles JINGLE IQs
 */

class JingleIqHandler(
        private val manager: ConferenceManager,
        type: IQ.Type,
        mode: IQRequestHandler.Mode
) : AbstractIqRequestHandler("jingle", "urn:xmpp:jingle:1", type, mode){

    /**
     * Runs inside manager.apply, so isInConference, activeConference, peerConnectionFactory,
     * iceServers and syncParticipants resolve on the manager, and the bare this passed to addPeer
     * is the manager too.
     */
    override fun handleIQRequest(iq: IQ): IQ {
        val result = IQ.createResultIQ(iq)

        manager.apply {
            // Smart cast so action, sid and contents are usable below; a request that is not a
            // JingleIq throws ClassCastException here.
            iq as JingleIq
            if (!isInConference()) {
                Timber.w(">>>>>>>>>>>>>>>>>>>>>>>>>>> Conference removed before signalling completed")
                // Exits only the apply block, so the empty result is still returned and nothing is
                // signalled.
                return@apply
            }

            Timber.v("FROM: %s", iq.from)

            // get any participants data from the jingle IQ
            when (iq.action) {
                JingleAction.SESSION_INITIATE -> {
                    Timber.v("Jingle session-initiate received")

                    val sdpType = SessionDescription.Type.OFFER

                    // Session-level lines with fixed origin and timing and a BUNDLE group over
                    // mids audio, video and data; the later BUNDLE rewrite matches this exact
                    // text, so both must change together.
                    val sdpStr = StringBuilder("v=0")
                            .append("\r\n").append("o=- 1923518516 2 IN IP4 0.0.0.0")
                            .append("\r\n").append("s=-")
                            .append("\r\n").append("t=0 0")
                            .append("\r\n").append("a=group:BUNDLE audio video data")
                            .append("\r\n")

                    // Iterates a copy taken while holding the list's monitor, so the loop never
                    // walks the live extension list.
                    val contents = synchronized(iq.contents) {
                        ArrayList(iq.contents)
                    }
                    for (content in contents) {
                        val attributeNames = synchronized(content.attributes) {
                            ArrayList(content.attributes.keys)
                        }
                        // A content with exactly one attribute yields no m-section; one with none,
                        // or with two or more, is converted.
                        if (attributeNames.size == 1) {
                            continue
                        }
                        // Every content not named data is treated as RTP media, and its RTP
                        // description and ICE transport must be present, since both are
                        // dereferenced without checks.
                        if (content.name != "data") {
                            val contentDescription = content.getFirstChildElement(RtpDescription::class.java)
                            val iceUdpTransport = content.getFirstChildElement(IceUdpTransport::class.java)
                            val fingerprint = iceUdpTransport.getFirstChildElement(DtlsFingerprint::class.java)
                            val originalMediaName = content.name

                            sdpStr.append("m=").append(originalMediaName)
                                    .append(" ").append(1)
                                    .append(" RTP/SAVPF")
                            for (i in contentDescription.payloadTypes) {
                                sdpStr.append(" ").append(i.getIntAttribute(-1, "id"))
                            }
                            sdpStr.append("\r\n").append("c=IN IP4 0.0.0.0")
                            sdpStr.append("\r\n").append("a=rtcp:1 IN IP4 0.0.0.0")
                            sdpStr.append("\r\n").append("a=ice-ufrag:").append(iceUdpTransport.getAttribute("ufrag"))
                            sdpStr.append("\r\n").append("a=ice-pwd:").append(iceUdpTransport.getAttribute("pwd"))
                            sdpStr.append("\r\n")

                            // candidates
                            for (i in iceUdpTransport.getExtensions(IceCandidate2::class.java)) {
                                sdpStr.append("a=candidate:").append(i.getAttribute("foundation"))
                                        .append(' ').append(i.getIntAttribute(-1, "component"))
                                        .append(' ').append(i.getAttribute("protocol"))
                                        .append(' ').append(i.getIntAttribute(-1, "priority"))
                                        .append(' ').append(i.getAttribute("ip"))
                                        .append(' ').append(i.getIntAttribute(-1, "port"))
                                        .append(" typ ").append(i.type.toString())
                                        .append(" generation ").append(i.getIntAttribute(-1, "generation"))
                                        .append("\r\n")
                            }

                            // fingerprint
                            if (fingerprint != null) {
                                // Unlike the data branch, the fingerprint is optional here and its
                                // line is simply left out.
                                sdpStr.append("a=fingerprint:").append(fingerprint.getAttribute("hash"))
                                        .append(' ').append(fingerprint.value).append("\r\n")
                            }

                            // Each RTP section is sendrecv with rtcp-mux, and its mid is the
                            // content name, which is what the BUNDLE group refers to.
                            sdpStr.append("a=sendrecv")
                            sdpStr.append("\r\n").append("a=mid:").append(content.name)
                            sdpStr.append("\r\n").append("a=rtcp-mux")
                            sdpStr.append("\r\n")
                            // rtpmaps etc
                            for (payloadType in contentDescription.payloadTypes) {
                                // Channels default to 1 and are appended only otherwise: opus id
                                // 111 at 48000 with 2 channels gives a=rtpmap:111 opus/48000/2,
                                // while a codec without channels gives a=rtpmap:100 VP8/90000.
                                sdpStr.append("a=rtpmap:").append(payloadType.getIntAttribute(-1, "id"))
                                        .append(' ').append(payloadType.getAttribute("name"))
                                        .append('/').append(payloadType.getIntAttribute(-1, "clockrate"))
                                if (payloadType.getIntAttribute(1, "channels") != 1) {
                                    sdpStr.append('/').append(payloadType.getIntAttribute(1, "channels"))
                                }
                                sdpStr.append("\r\n")

                                // ParameterPacketExtension
                                for (param in payloadType.getExtensions(RtpParameter::class.java)) {
                                    // Each parameter gets its own fmtp line rather than a
                                    // semicolon-joined one, e.g. a=fmtp:111 minptime=10 then
                                    // a=fmtp:111 useinbandfec=1.
                                    sdpStr.append("a=fmtp:").append(payloadType.getIntAttribute(-1, "id"))
                                            .append(' ').append(param.getAttribute("name"))
                                            .append('=').append(param.getAttribute("value"))
                                            .append("\r\n")
                                }

                                // RtcFbPacketExt
                                for (el in payloadType.getExtensions(RtcpFeedback::class.java)) {
                                    // Type nack with subtype pli gives a=rtcp-fb:100 nack pli; a
                                    // null or empty subtype leaves just the type.
                                    sdpStr.append("a=rtcp-fb:").append(payloadType.getIntAttribute(-1, "id"))
                                            .append(" ").append(el.getAttribute("type"))
                                    if (!TextUtils2.isEmpty(el.getAttribute("subtype"))) {
                                        sdpStr.append(" ").append(el.getAttribute("subtype"))
                                    }
                                    sdpStr.append("\r\n")
                                }
                            }

                            // header extensions
                            for (i in contentDescription.headerExtensions) {
                                sdpStr.append("a=extmap:").append(i.getAttribute("id"))
                                        .append(' ')
                                // The uri is parsed to check its syntax: a malformed one throws
                                // IllegalArgumentException out of the handler, and a missing one
                                // makes the line read null.
                                val uri = synchronized(i.attributes) {
                                    val uriValue = i.getAttribute("uri")
                                    if (uriValue == null) {
                                        null
                                    } else {
                                        try {
                                            URI(uriValue)
                                        } catch (e: URISyntaxException) {
                                            throw IllegalArgumentException(e)
                                        }
                                    }
                                }
                                sdpStr.append(uri)
                                        .append("\r\n")
                            }

                            // The first source's ssrc selects which parameters are written; it is
                            // -1 when there is no source or it lacks an ssrc, and a non-numeric
                            // value throws NumberFormatException.
                            val ssrc = if (contentDescription.getExtensions(SsrcSource::class.java).firstOrNull()?.getAttribute("ssrc") == null) {
                                -1L
                            } else {
                                contentDescription.getExtensions(SsrcSource::class.java)[0].getAttribute("ssrc").toLong()
                            }

                            // ssrcs - RTP only
                            for (i in contentDescription.getExtensions(SsrcSource::class.java)) {
                                val newSsrc = if (i.getAttribute("ssrc") == null) {
                                    -1L
                                } else {
                                    i.getAttribute("ssrc").toLong()
                                }

                                // Only sources matching the first ssrc contribute: with sources
                                // 1111 and 2222, only lines like a=ssrc:1111 cname:x are written.
                                if (newSsrc == ssrc) {
                                    for (param in i.getExtensions(RtpParameter::class.java)) {
                                        sdpStr.append("a=ssrc:").append(newSsrc).append(" ").append(param.getAttribute("name")).append(":").append(param.getAttribute("value")).append("\r\n")
                                    }
                                }
                            }

                        } else {
                            // datachannels
                            val originalMediaName = content.name

                            // Data content needs an RTP description, an ICE transport and an
                            // SctpMap; missing any of them skips the content with a debug log and
                            // no m-section.
                            val contentDescription = content.getFirstChildElement(RtpDescription::class.java)
                            if (contentDescription == null) {
                                Timber.d("No RtpDescPacketExtension")
                                continue
                            }

                            val iceUdpTransport = content.getFirstChildElement(IceUdpTransport::class.java)
                            if (iceUdpTransport == null) {
                                Timber.d("No ICE packet extension")
                                continue
                            }

                            val sctpMap = iceUdpTransport.getFirstChildElement(SctpMap::class.java)
                            if (sctpMap == null) {
                                Timber.d("No SctpMap packet extension")
                                continue
                            }
                            val sctpPort = sctpMap.port

                            // The m-line uses the description's media attribute while the mid uses
                            // the content name. Media application, port 5000, protocol
                            // webrtc-datachannel and 1024 streams give m=application 1 DTLS/SCTP
                            // 5000 and a=sctpmap:5000 webrtc-datachannel 1024.
                            sdpStr.append("m=").append(contentDescription.getAttribute("media"))
                                    .append(" ").append(1)
                                    .append(" DTLS/SCTP ").append(sctpPort)
                                    .append("\r\n").append("a=sctpmap:").append(sctpPort).append(" ").append(sctpMap.protocol)
                                    .append(" ").append(sctpMap.streams)
                                    .append("\r\n").append("a=ice-ufrag:")

                            // Here the fingerprint must be present, since its hash and value are
                            // read without a null check.
                            val fingerprint = iceUdpTransport.getFirstChildElement(DtlsFingerprint::class.java)
                            sdpStr.append(iceUdpTransport.getAttribute("ufrag"))
                                    .append("\r\n")
                                    .append("a=ice-pwd:").append(iceUdpTransport.getAttribute("pwd"))
                                    .append("\r\n")
                                    .append("a=fingerprint:").append(fingerprint.getAttribute("hash")).append(" ")
                                    .append(fingerprint.value)
                                    .append("\r\n")
                                    .append("a=sendrecv").append("\r\n")
                                    .append("a=mid:").append(originalMediaName)
                                    .append("\r\n")
                                    .append("a=rtcp-mux").append("\r\n")

                            // candidates
                            val candidates = synchronized(iceUdpTransport.candidates) {
                                // Candidates come from the transport's candidates list, copied
                                // under its lock, and use the same line format as the RTP branch.
                                ArrayList(iceUdpTransport.candidates)
                            }
                            for (i in candidates) {
                                sdpStr.append("a=candidate:").append(i.getAttribute("foundation"))
                                        .append(' ').append(i.getIntAttribute(-1, "component"))
                                        .append(' ').append(i.getAttribute("protocol"))
                                        .append(' ').append(i.getIntAttribute(-1, "priority"))
                                        .append(' ').append(i.getAttribute("ip"))
                                        .append(' ').append(i.getIntAttribute(-1, "port"))
                                        .append(" typ ").append(i.type.toString())
                                        .append(" generation ").append(i.getIntAttribute(-1, "generation"))
                                        .append("\r\n")
                            }
                        }
                    }

                    // remove BUNDLE
                    val sdp = SessionDescription(sdpType, sdpStr.toString())
                    Timber.v("OFFER >>> %s", sdp.description)
                    // Only audio stays in the BUNDLE group before WebRTC sees the offer; the video
                    // and data m-sections remain, outside the group. If the session line above
                    // changes, this literal no longer matches and the group is left untouched.
                    val newSdp = sdp.description.replace("a=group:BUNDLE audio video data", "a=group:BUNDLE audio")
                    Timber.v("Modified SDP: %s", newSdp)

                    // now create PeerConnection
                    val conference = activeConference!!
                    // activeConference is taken as non-null after the isInConference check; the
                    // peer is created from the sender JID and the Jingle session id.
                    val peer = conference.addPeer(iq.from.toString(), iq.sid, this, peerConnectionFactory, iceServers, this)
                    // setRemoteDescription is asynchronous, and its success or failure is reported
                    // to the peer's sdpObserver.
                    peer.peerConnection.setRemoteDescription(peer.sdpObserver,
                            SessionDescription(SessionDescription.Type.OFFER, newSdp))

                    // Participants are synced only after the peer exists and the offer has been
                    // handed to it.
                    syncParticipants(iq, true) // accept = true
                }

                JingleAction.SOURCE_ADD, JingleAction.ADD_SOURCE -> {
                    Timber.v("Jingle source-add: %s", iq.toXML())
                    syncParticipants(iq, true) // accept = true
                }

                JingleAction.SOURCE_REMOVE, JingleAction.REMOVE_SOURCE -> {
                    Timber.v("Jingle source-remove: %s", iq.toXML())

                    val contents: List<JingleContent> = synchronized(iq.contents) {
                        iq.contents.toList()
                    }
                    // Maps each media name to its SSRC sources, taken from the RTP description's
                    // media attribute when there is one, else from the content name and the
                    // content's own sources; a repeated media name keeps only the last content's
                    // list.
                    val ssrcMap = HashMap<String, MutableList<SsrcSource>>()
                    for (content in contents) {
                        val mediaName: String
                        val contentSsrcList: MutableList<SsrcSource>

                        val description = content.getFirstChildElement(RtpDescription::class.java)
                        if (description != null) {
                            mediaName = description.getAttribute("media")
                            contentSsrcList = description.getExtensions(SsrcSource::class.java)
                        } else {
                            mediaName = content.name
                            contentSsrcList = content.getExtensions(SsrcSource::class.java)
                        }

                        ssrcMap[mediaName] = contentSsrcList
                    }

                    val ssrcsToRemove = HashMap<String, MutableList<Long>>()

                    // The initiate and add branches pass true; this is the only call with false.
                    syncParticipants(iq, false) // accept = false

                    Timber.w("############################## UNIMPLEMENTED jingle source-remove: %s", iq.toXML())
                }

                else -> Timber.i("Unknown Jingle IQ received : %s", iq.toString())
            }
        }

        // Returned for every action, including unknown ones and the not-in-conference case;
        // exceptions from building the SDP propagate instead of reaching this line.
        return result
    }
}
