// Stand-in for WebRTC's AudioSource (WebRTC media cannot run here).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
