package events

/** The bottom navigation must be rebuilt. */
class BottomNavUpdateEvent
