package events

/** The server policy [enabled] or disabled broadcast channels. */
class BroadcastChannelsEvent(val enabled: Boolean)
