package app.voip.call

import app.ui.datetime.ConversationSettings

/**
 * CallStateFlags is a data storage class for the CallState that allows call state changes to be
 * tracked.
 */
class CallStateFlags(val systemService: ConversationSettings) {
    /**
     * 0L means no update recorded yet.
     */
    var lastUpdateTime = 0L
    var isMuted = false
    var isVideoEnabled = false
    var isSpeakerOn = false
    var isRinging = false
    var isConnected = false
    var isScreenSharing = false

    /**
     * Restores every flag to its declared initial value, so one instance can be reused.
     */
    fun reset() {
        lastUpdateTime = 0L
        isMuted = false
        isVideoEnabled = false
        isSpeakerOn = false
        isConnected = false
        isRinging = false
        isScreenSharing = false
    }
}
