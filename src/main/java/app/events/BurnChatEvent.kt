package app.events

/**
 * Asks to burn the chat with [jid]. With [deleteChat] false the messages are burned but the chat
 * is kept.
 */
class BurnChatEvent(val jid: String, val burnType: Int) {
    var deleteChat = true
}
