package callevents

/** The other party switched its camera on or off. */
class RemoteVideoEnabledEvent(val enabled: Boolean) {
    /** Same as [enabled], under the name the call screen uses. */
    val isEnabled: Boolean
        get() = enabled
}
