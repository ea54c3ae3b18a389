/*
 * Passes each WebRTC frame to a replaceable target sink, logging and dropping frames while target
 * is null.
 */
package app.call

import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import timber.log.Timber

class VideoFrameForwarder : VideoSink {
    var target: VideoSink? = null
    override fun onFrame(videoFrame: VideoFrame) {
        target?.onFrame(videoFrame) ?: run {Timber.w("[VIDEO-CALL] target null. dropping frame")}
    }
}
