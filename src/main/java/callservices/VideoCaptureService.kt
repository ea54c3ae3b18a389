package callservices

import android.content.Context
import app.webrtc.VideoContextService
import callstate.CameraSwitchedEvent
import org.greenrobot.eventbus.EventBus
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import timber.log.Timber

/** The camera of a video call: which camera captures, and its capturer feeding the call's video source. */
class VideoCaptureService(
    val context: Context,
    val webRtcCallService: WebRtcCallService,
    val eglBaseProvider: VideoContextService
) {
    var videoCapturer: CameraVideoCapturer? = null

    lateinit var videoSource: VideoSource

    var surfaceTextureHelper: SurfaceTextureHelper? = null

    /** The capturer uses a front camera. */
    var isFrontCamera = true

    private val enumerator: CameraEnumerator by lazy { Camera2Enumerator(context) }

    val cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String) = Timber.e("[CAMERA-SERVICE] camera error: %s", errorDescription)
        override fun onCameraDisconnected() = Timber.i("[CAMERA-SERVICE] camera disconnected")
        override fun onCameraFreezed(errorDescription: String) = Timber.e("[CAMERA-SERVICE] camera frozen: %s", errorDescription)
        override fun onCameraOpening(cameraName: String) = Timber.i("[CAMERA-SERVICE] opening camera %s", cameraName)
        override fun onFirstFrameAvailable() = Timber.i("[CAMERA-SERVICE] first frame available")
        override fun onCameraClosed() = Timber.i("[CAMERA-SERVICE] camera closed")
    }

    fun getCameraEnumerator(): CameraEnumerator = enumerator

    /** The names of the front cameras, or of the back ones. */
    fun cameraNames(front: Boolean): List<String> =
        enumerator.deviceNames.filter { if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }

    /** Of several cameras facing the same way, the first one the device lists. */
    fun selectCamera(cameraNames: List<String>): String? = cameraNames.firstOrNull()

    /** Starts the capturer that replaced the previous one (camera switch), at 640x480 and 30 fps. */
    fun restartCapture() {
        val capturer = videoCapturer ?: return
        capturer.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)
        capturer.startCapture(640, 480, 30)
        EventBus.getDefault().post(CameraSwitchedEvent())
    }
}
