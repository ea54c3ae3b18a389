// Stand-in for WebRTC's VideoFrame (WebRTC media cannot run here).
package org.webrtc;

public class VideoFrame {
    public interface Buffer {
        void release();
    }

    public interface I420Buffer extends Buffer {
    }

    private final Buffer buffer;

    public VideoFrame(Buffer buffer) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void release() {
        buffer.release();
    }
}
