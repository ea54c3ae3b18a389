package app.events

/**
 * Call states that come from the XMPP connection rather than from the peer. They are values of
 * CallStateChangedEvent.state.
 */
object ConnectionState {
    const val RECONNECTING = "CALL_STATUS_RECONNECTING"
    const val RECONNECTED = "CALL_STATUS_RECONNECTED"
}
