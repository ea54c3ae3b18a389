package callstate

/**
 * Where one peer of a peer-to-peer call stands in the mingle signalling. [status] is the
 * CALL_STATUS_* text the call screens show for it (CallStateChangedEvent.state); null for a state
 * that no screen shows (a busy answer sent to a second caller).
 */
enum class CallPeerState(val status: String?) {
    SENT_INITIATE("CALL_STATUS_CONTACTING"),
    RECEIVED_INITIATE("CALL_STATUS_INCOMING"),
    RECEIVED_INITIATE_ACK("CALL_STATUS_RINGING"),
    IN_PROGRESS("CALL_STATUS_ONGOING"),
    SENT_HOLD("CALL_STATUS_YOU_HELD"),
    RECEIVED_HOLD("CALL_STATUS_CONTACT_HELD"),
    SENT_BUSY(null),
    RECEIVED_BUSY("CALL_STATUS_CONTACT_BUSY"),
    SENT_REJECT("CALL_STATUS_YOU_REJECTED"),
    RECEIVED_REJECT("CALL_STATUS_CONTACT_REJECTED"),
    SENT_TERMINATE("CALL_STATUS_YOU_TERMINATED"),
    RECEIVED_TERMINATE("CALL_STATUS_CONTACT_TERMINATED"),
    RUNGOUT("CALL_STATUS_RUNGOUT"),
    DISCONNECTED("CALL_STATUS_CONNECTION_DOWN");

    /** The call with this peer is over. */
    val isEnded: Boolean
        get() = ordinal >= SENT_BUSY.ordinal
}
