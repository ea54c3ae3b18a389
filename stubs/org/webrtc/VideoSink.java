// Stand-in for WebRTC's VideoSink (WebRTC media cannot run here).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
