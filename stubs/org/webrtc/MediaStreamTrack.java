// Stand-in for WebRTC's MediaStreamTrack (WebRTC media cannot run here).
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /**
     * id() and enabled() still answer after dispose; WebRTC's throw IllegalStateException.
     */
    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
