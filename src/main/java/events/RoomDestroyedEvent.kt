package events

/** The conference room was destroyed. */
class RoomDestroyedEvent
