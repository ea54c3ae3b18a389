package callevents

/** The call state changed to [state], one of the CALL_STATUS_* strings. Posted sticky. */
class CallStateChangedEvent(val state: String?) {
    /** Same as [state], under the name the conference screen uses. */
    val status: String?
        get() = state
}
