// Stand-in for WebRTC's SurfaceViewRenderer (WebRTC media cannot run here): a plain SurfaceView that accepts frames and draws none.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Draws nothing and only reports the first frame after each init; the scaling type and mirror are
 * stored but unused, whereas WebRTC's renderer draws every frame with them.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private boolean paused;
    private boolean firstFrameRendered;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private RendererCommon.RendererEvents rendererEvents;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A renderer is initialised once; a second init before release throws. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;
        paused = false;
        firstFrameRendered = false;
        this.rendererEvents = rendererEvents;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void pauseVideo() {
        paused = true;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (initialized && !paused && !firstFrameRendered) {
            firstFrameRendered = true;
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
    }
}
