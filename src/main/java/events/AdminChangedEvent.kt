package events

import com.fenvotor.saltim.db.Group2

/** The user's admin (broadcaster) role in [group] changed. */
class AdminChangedEvent(val group: Group2) {
    /** The same group, under the name the channel screen uses. */
    val member: Group2
        get() = group
}
