package com.fenvotor.saltim.voip;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.calls.signaling.MingleExtension;
import app.util3.JidUtils;
import timber.log.Timber;

/**
 * The audio connection to one other member of a conference. It sends this device's microphone
 * track; its session descriptions and ICE candidates go to the member as mingle conference
 * signals through the {@link PeerListener}, and its observers learn when the media connects or
 * drops.
 */
public class Peer {

    /** Sends the signals of the conference's peers. */
    public interface PeerListener {
        void sendStanza(Stanza stanza);
    }

    /** Learns when a peer's media connection comes up or goes down. */
    public interface ParticipantListener {
        void onPeerConnectionStatusChanged(boolean connected);
    }

    /** The member's occupant jid in the conference room. */
    public final String jid;
    /** The signalling session with this member, the id of its mingle messages. */
    public final String conferenceId;
    public final PeerListener conferenceManager;
    public final List<ParticipantListener> observers = new CopyOnWriteArrayList<>();
    public final PeerConnection peerConnection;
    public final AudioSource audioSource;
    public final AudioTrack audioTrack;
    private boolean closed;

    /**
     * Used for every step of the offer and answer: a created description becomes the local one
     * and is sent (OFFER or ANSWER); a remote offer set while there is no local description is
     * answered.
     */
    public final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            peerConnection.setLocalDescription(this, sdp);
            MingleExtension.MingleAction action = sdp.type == SessionDescription.Type.OFFER
                    ? MingleExtension.MingleAction.OFFER : MingleExtension.MingleAction.ANSWER;
            send(action, sdp.description);
        }

        @Override
        public void onSetSuccess() {
            if (peerConnection.getLocalDescription() == null) {
                peerConnection.createAnswer(this, new MediaConstraints());
            }
        }

        @Override
        public void onCreateFailure(String error) {
            Timber.e("[CONF-PEER] create failed for %s: %s", jid, error);
        }

        @Override
        public void onSetFailure(String error) {
            Timber.e("[CONF-PEER] set failed for %s: %s", jid, error);
        }
    };

    private final PeerConnection.Observer connectionObserver = new PeerConnection.Observer() {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Timber.d("[CONF-PEER] %s ICE %s", jid, newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                notifyStatus(true);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED) {
                notifyStatus(false);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        /** Candidates go out as JSON with the keys the conference's signalling listener reads. */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                JSONObject json = new JSONObject()
                        .put("mid", candidate.sdpMid)
                        .put("mline", candidate.sdpMLineIndex)
                        .put("sdp", candidate.sdp);
                send(MingleExtension.MingleAction.TRANSPORT_INFO, json.toString());
            } catch (JSONException e) {
                Timber.e("[CONF-PEER] could not write the ICE candidate: %s", e);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
            Timber.d("[CONF-PEER] %s remote stream added", jid);
        }
    };

    public Peer(String jid, String conferenceId, PeerListener conferenceManager,
                PeerConnectionFactory peerConnectionFactory, List<PeerConnection.IceServer> iceServers) {
        this.jid = jid;
        this.conferenceId = conferenceId;
        this.conferenceManager = conferenceManager;
        this.peerConnection = peerConnectionFactory.createPeerConnection(iceServers, connectionObserver);
        this.audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        this.audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        peerConnection.addTrack(audioTrack, Collections.singletonList("ARDAMS"));
    }

    private void send(MingleExtension.MingleAction action, String body) {
        conferenceManager.sendStanza(MingleExtension.create(jid, conferenceId, JidUtils.getLocalPart(jid), action, body,
                new HashMap<>()));
    }

    private void notifyStatus(boolean connected) {
        for (ParticipantListener observer : observers) {
            observer.onPeerConnectionStatusChanged(connected);
        }
    }

    /** Ends the connection; the observers hear of it. A closed peer stays closed. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        peerConnection.dispose();
        notifyStatus(false);
    }

    /** Ends the connection and frees the microphone track. */
    public synchronized void dispose() {
        close();
        audioTrack.dispose();
        audioSource.dispose();
    }

    @Override
    public String toString() {
        return "Peer " + jid + " (" + conferenceId + ")";
    }
}
