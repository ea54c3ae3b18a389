package events

/** The server reports that an app upgrade is available. */
class UpgradeAvailableEvent
