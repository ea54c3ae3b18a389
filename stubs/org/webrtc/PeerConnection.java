// Stand-in for WebRTC's PeerConnection (WebRTC media cannot run here): plain-text SDP offer/answer and one loopback host candidate, no media.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every operation runs on the factory's signalling thread and reports through its observer, as
 * the real one does. The host candidate's address stands for this connection within the process:
 * once both descriptions are set the connection reports CHECKING, and CONNECTED when the
 * connection behind a remote candidate (either side's) has both descriptions too, so a caller
 * connects only once the callee has taken its answer. The remote description's m-lines become one
 * remote stream with a track per kind.
 */
public class PeerConnection {
    /**
     * WebRTC's enum also has COMPLETED, and the observer here only ever hears CHECKING and
     * CONNECTED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    public enum IceTransportsType { RELAY, ALL }

    public enum BundlePolicy { BALANCED, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    /**
     * PeerConnection reads none of these fields, so ICE servers and policies change nothing; even
     * RELAY still yields the loopback host candidate.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * WebRTC's Observer has more callbacks, such as signalling, gathering and renegotiation
     * events; this stub never calls onIceConnectionReceivingChange or onIceCandidatesRemoved.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final String TAG = "PeerConnection";
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final AtomicLong NEXT_PORT = new AtomicLong(50000);
    /** The connections of this process by the "ip port" of their host candidate. */
    private static final Map<String, PeerConnection> BY_ADDRESS = new ConcurrentHashMap<>();
    /** The signalling thread whose task is running on the current thread. */
    private static final ThreadLocal<ExecutorService> RUNNING_ON = new ThreadLocal<>();

    private final ExecutorService signalingThread;
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile long nativePeerConnection = NEXT_HANDLE.getAndIncrement();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(ExecutorService signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    /** Non-zero until dispose. */
    public long getNativePeerConnection() {
        return nativePeerConnection;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * WebRTC's addTrack returns an RtpSender and tags the track with streamIds; here streamIds is
     * ignored and nothing is returned.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (localTracks) {
            localTracks.add(track);
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            List<String> kinds = new ArrayList<>();
            if (hasLocal(AudioTrack.class) || constraints.isTrue("OfferToReceiveAudio")) {
                kinds.add("audio");
            }
            if (hasLocal(VideoTrack.class) || constraints.isTrue("OfferToReceiveVideo")) {
                kinds.add("video");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(mediaKinds(offer.description))));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            IceCandidate candidate = new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + NEXT_PORT.getAndIncrement() + " typ host generation 0");
            synchronized (localCandidates) {
                localCandidates.add(candidate);
            }
            BY_ADDRESS.put(address(candidate), this);
            observer.onIceCandidate(candidate);
            connectIfNegotiated();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Only the v=0 prefix is checked, where WebRTC parses the whole description and
            // rejects malformed lines.
            if (sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            MediaStream stream = new MediaStream();
            List<MediaStreamTrack> tracks = new ArrayList<>();
            for (String kind : mediaKinds(sdp.description)) {
                if (kind.equals("audio")) {
                    AudioTrack track = new AudioTrack("remote-audio-" + nativePeerConnection);
                    stream.audioTracks.add(track);
                    tracks.add(track);
                } else if (kind.equals("video")) {
                    VideoTrack track = new VideoTrack("remote-video-" + nativePeerConnection);
                    stream.videoTracks.add(track);
                    tracks.add(track);
                }
            }
            if (!tracks.isEmpty()) {
                for (MediaStreamTrack track : tracks) {
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream});
                }
                // WebRTC fires onAddStream only under Plan B; here it fires under either
                // sdpSemantics.
                observer.onAddStream(stream);
            }
            connectIfNegotiated();
        });
    }

    /**
     * Accepted only after a remote description is set. Runs on the signalling thread after the
     * operations already queued there, as the real call does.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        java.util.concurrent.Callable<Boolean> add = () -> {
            // Any sdp text is accepted unparsed, where WebRTC rejects a candidate it cannot parse.
            if (remoteDescription == null || nativePeerConnection == 0) {
                return false;
            }
            synchronized (remoteCandidates) {
                remoteCandidates.add(candidate);
            }
            connectIfNegotiated();
            return true;
        };
        try {
            return RUNNING_ON.get() == signalingThread ? add.call() : signalingThread.submit(add).get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Candidate stats for each known candidate, and a candidate-pair for the first local and remote ones. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Byte counters stay zero and only candidate and candidate-pair entries appear; WebRTC
        // also reports transport, codec and RTP stats.
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            String localId = addCandidateStats(stats, localCandidates, false);
            String remoteId = addCandidateStats(stats, remoteCandidates, true);
            if (localId != null && remoteId != null) {
                Map<String, Object> members = new LinkedHashMap<>();
                members.put("localCandidateId", localId);
                members.put("remoteCandidateId", remoteId);
                members.put("state", iceConnectionState == IceConnectionState.CONNECTED ? "succeeded" : "in-progress");
                members.put("nominated", iceConnectionState == IceConnectionState.CONNECTED);
                members.put("bytesSent", BigInteger.ZERO);
                members.put("bytesReceived", BigInteger.ZERO);
                String id = "CP" + localId + "_" + remoteId;
                stats.put(id, new RTCStats("candidate-pair", id, members));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void dispose() {
        nativePeerConnection = 0;
        iceConnectionState = IceConnectionState.CLOSED;
        BY_ADDRESS.values().remove(this);
    }

    private void post(Runnable task) {
        signalingThread.execute(() -> {
            RUNNING_ON.set(signalingThread);
            if (nativePeerConnection != 0) {
                task.run();
            }
        });
    }

    private boolean hasLocal(Class<? extends MediaStreamTrack> kind) {
        synchronized (localTracks) {
            for (MediaStreamTrack track : localTracks) {
                if (kind.isInstance(track)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNegotiated() {
        return nativePeerConnection != 0 && localDescription != null && remoteDescription != null;
    }

    /** On this connection's signalling thread: checks begin once negotiated; a reachable remote end connects both. */
    private void connectIfNegotiated() {
        if (!isNegotiated()) {
            return;
        }
        if (iceConnectionState == IceConnectionState.NEW) {
            changeState(IceConnectionState.CHECKING);
        }
        if (iceConnectionState != IceConnectionState.CHECKING) {
            return;
        }
        List<IceCandidate> candidates;
        synchronized (remoteCandidates) {
            candidates = new ArrayList<>(remoteCandidates);
        }
        for (IceCandidate candidate : candidates) {
            PeerConnection remote = BY_ADDRESS.get(address(candidate));
            if (remote != null && remote != this && remote.isNegotiated()) {
                changeState(IceConnectionState.CONNECTED);
                // The remote end answers our check: it connects as well (a peer-reflexive pair).
                remote.post(() -> {
                    if (remote.isNegotiated() && remote.iceConnectionState == IceConnectionState.CHECKING) {
                        remote.changeState(IceConnectionState.CONNECTED);
                    }
                });
                return;
            }
        }
        // Our candidates reach the remote end that has them; it checks again now that we are negotiated.
        for (PeerConnection remote : BY_ADDRESS.values()) {
            if (remote != this && remote.knows(this)) {
                remote.post(remote::connectIfNegotiated);
            }
        }
    }

    private boolean knows(PeerConnection other) {
        synchronized (remoteCandidates) {
            for (IceCandidate candidate : remoteCandidates) {
                if (BY_ADDRESS.get(address(candidate)) == other) {
                    return true;
                }
            }
        }
        return false;
    }

    private void changeState(IceConnectionState state) {
        iceConnectionState = state;
        Logging.d(TAG, "IceConnectionState " + state + " (" + nativePeerConnection + ")");
        observer.onIceConnectionChange(state);
    }

    /** "ip port" of "candidate:foundation component protocol priority ip port typ type ...". */
    private static String address(IceCandidate candidate) {
        String[] fields = candidate.sdp.replaceFirst("^a=", "").split(" ");
        return fields.length < 6 ? candidate.sdp : fields[4] + " " + fields[5];
    }

    private String sdp(List<String> kinds) {
        // No ice-ufrag, ice-pwd, fingerprint or setup lines, which WebRTC's generated descriptions
        // carry for ICE and DTLS.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(nativePeerConnection)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < kinds.size(); mid++) {
            boolean audio = kinds.get(mid).equals("audio");
            boolean sending = hasLocal(audio ? AudioTrack.class : VideoTrack.class);
            sdp.append("m=").append(kinds.get(mid)).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid).append("\r\n")
                    .append(sending ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ")[0]);
            }
        }
        return kinds;
    }

    /** Fields of "candidate:foundation component protocol priority ip port typ type ...". */
    private static String addCandidateStats(Map<String, RTCStats> stats, List<IceCandidate> candidates, boolean remote) {
        String firstId = null;
        synchronized (candidates) {
            for (int i = 0; i < candidates.size(); i++) {
                String[] fields = candidates.get(i).sdp.replaceFirst("^a=", "").split(" ");
                if (fields.length < 8) {
                    continue;
                }
                int port;
                try {
                    port = Integer.parseInt(fields[5]);
                } catch (NumberFormatException e) {
                    continue;
                }
                Map<String, Object> members = new LinkedHashMap<>();
                members.put("isRemote", remote);
                members.put("ip", fields[4]);
                members.put("port", port);
                members.put("protocol", fields[2]);
                members.put("candidateType", fields[7]);
                String id = (remote ? "RTCIceCandidate_remote_" : "RTCIceCandidate_local_") + i;
                stats.put(id, new RTCStats(remote ? "remote-candidate" : "local-candidate", id, members));
                if (firstId == null) {
                    firstId = id;
                }
            }
        }
        return firstId;
    }
}
