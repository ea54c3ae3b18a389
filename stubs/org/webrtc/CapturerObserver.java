// Stand-in for WebRTC's CapturerObserver (WebRTC media cannot run here).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
