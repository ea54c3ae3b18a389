// Stand-in for WebRTC's AudioTrack (WebRTC media cannot run here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
