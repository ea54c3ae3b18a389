package messages

/**
 * Partial-update payloads of the conversation list.
 */
enum class MessageAdapterItemKind {
    /** Another row showed its details: this row hides its own. */
    SHOW_HIDE_DETAILS,
    /** The row's receipts (sent, delivered, read time) changed. */
    READ_STATUS,
    /** The message was edited. */
    MESSAGE_EDIT
}
