package app.events

/** Posted once the broadcast channels have been synced from the server. */
class BroadcastSyncEvent
