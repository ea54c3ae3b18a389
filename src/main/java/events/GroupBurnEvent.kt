package events

/** A group conversation was burned. */
class GroupBurnEvent
