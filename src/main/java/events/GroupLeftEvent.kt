package events

import com.fenvotor.saltim.db.Group2

/**
 * A group was left, renamed or otherwise changed; group screens reload. [group] is set where the
 * poster has it.
 */
class GroupLeftEvent(val group: Group2? = null)
