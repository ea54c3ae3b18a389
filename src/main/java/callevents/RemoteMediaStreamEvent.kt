package callevents

import org.webrtc.VideoTrack

/** The remote video track arrived. Posted sticky until the call screen attaches it. */
class RemoteMediaStreamEvent(val videoTrack: VideoTrack)
