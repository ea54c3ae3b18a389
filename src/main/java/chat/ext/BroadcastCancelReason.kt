package chat.ext

/**
 * Why an incoming broadcast or call alert is cancelled on the other devices; reasonCode is the
 * value sent in the cancel extension.
 */
enum class BroadcastCancelReason(val reasonCode: Int) {
    SOMEONE_TAPPED_BROADCAST(1),
    OTHER_DEVICE_ANSWERED(2)
}
