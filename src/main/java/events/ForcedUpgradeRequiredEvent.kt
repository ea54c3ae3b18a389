package events

/** The server requires an app upgrade before it can be used. */
class ForcedUpgradeRequiredEvent
