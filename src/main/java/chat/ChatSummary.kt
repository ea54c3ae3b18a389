package chat

/**
 * One conversation in a chat list: its jid, whether it is a group (or broadcast) chat, the time of
 * its latest message in milliseconds, and how many of its messages are unread.
 */
data class ChatSummary(
    val jid: String,
    val isGroup: Boolean,
    val lastActivity: Long,
    val unreadCount: Int
)
