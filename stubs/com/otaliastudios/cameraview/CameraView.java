// Stand-in for the camera library's CameraView (1.x API): a plain view, since no camera device is available here.
// A picture capture hands the listeners a JPEG made on the spot (one solid colour, at the set JPEG quality); a video
// capture records nothing.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final EnumMap<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private SessionType sessionType = SessionType.PICTURE;
    private VideoCodec videoCodec = VideoCodec.H_264;
    private VideoQuality videoQuality = VideoQuality.MAX_480P;
    private int jpegQuality = 100;
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        started = false;
        listeners.clear();
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setVideoCodec(VideoCodec codec) {
        videoCodec = codec;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public boolean mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
        return true;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void clearCameraListeners() {
        listeners.clear();
    }

    /** No camera is open: the listeners get a 640x480 JPEG of one colour, on the main thread. */
    public void capturePicture() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpeg);
        byte[] data = jpeg.toByteArray();
        post(() -> {
            for (CameraListener listener : listeners) {
                listener.onPictureTaken(data);
            }
        });
    }

    /** No camera is open, so no video is written and onVideoTaken is not called. */
    public void startCapturingVideo(File file) {
    }

    public void stopCapturingVideo() {
    }
}
