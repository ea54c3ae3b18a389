// Stand-in for WebRTC's RTCStatsCollectorCallback (WebRTC media cannot run here).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
