package app.events

/** The auto-burn setting changed; the settings screen shows the new value. */
class AutoBurnSettingsChangedEvent
