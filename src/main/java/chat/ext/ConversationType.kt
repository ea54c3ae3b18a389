package chat.ext

/**
 * Kind of conversation a cancel extension refers to; type is the value sent in it.
 */
enum class ConversationType(val type: String) {
    BROADCAST("broadcast"),
    CONFERENCE_CALL("conference")
}
