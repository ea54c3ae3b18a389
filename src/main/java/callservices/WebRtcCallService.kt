package callservices

import android.content.Context
import android.content.pm.PackageManager
import app.device.PreferenceService
import app.webrtc.VideoContextService
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The WebRTC side shared by every peer-to-peer call: one connection factory, one microphone source
 * and the current call's local and remote tracks.
 */
class WebRtcCallService(
    private val context: Context,
    val videoContextService: VideoContextService,
    private val preferenceService: PreferenceService
) {
    init {
        // Once per process, before the first factory.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
    }

    val factory: PeerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()

    val audioSource: AudioSource = factory.createAudioSource(MediaConstraints())

    val videoSource: VideoSource by lazy { factory.createVideoSource(false) }

    /** Shared by all peers of a call; disposed with the call's connection and made again by the next call. */
    var localAudioTrack: AudioTrack? = null

    var localVideoTrack: VideoTrack? = null

    var remoteVideoTrack: VideoTrack? = null

    fun getPeerConnectionFactory(): PeerConnectionFactory = factory

    /** The device has a camera. */
    fun isVideoSupported(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** Video calls are switched on and the device can make them. */
    fun isVideoEnabled(): Boolean = preferenceService.isVideoCallEnabled() && isVideoSupported()
}
