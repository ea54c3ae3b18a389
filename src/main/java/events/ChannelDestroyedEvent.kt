package events

import com.fenvotor.saltim.db.Group2

/** The group or broadcast channel [group] was disbanded. */
class ChannelDestroyedEvent(val group: Group2) {
    /** The same group, under the name the channel screens use. */
    val channel: Group2
        get() = group
}
