package messages

/**
 * Partial-update payloads of the conversation list.
 */
enum class MessageAdapterItemKind {
    /** Another row showed its details: this row hides its own. */
    SHOW_HIDE_DETAILS
}
