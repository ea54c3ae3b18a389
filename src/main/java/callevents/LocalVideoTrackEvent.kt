package callevents

import org.webrtc.VideoTrack

/** The local camera track was created. Posted sticky until the call screen attaches it. */
class LocalVideoTrackEvent(val videoTrack: VideoTrack)
