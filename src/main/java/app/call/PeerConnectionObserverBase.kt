/*
 * Supplies empty bodies for six observer callbacks, so a subclass overrides only the events it
 * reacts to. Any Observer method that has no body here or in the interface must still be written
 * by the subclass.
 */
package app.call

import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/** A PeerConnection.Observer whose callbacks do nothing until a subclass overrides them. */
abstract class PeerConnectionObserverBase : PeerConnection.Observer {
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
}
