// Stand-in for WebRTC's RTCStats (WebRTC media cannot run here).
package org.webrtc;

import java.util.Map;

/**
 * Holds one stats entry, with no timestamp, unlike WebRTC's.
 */
public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
