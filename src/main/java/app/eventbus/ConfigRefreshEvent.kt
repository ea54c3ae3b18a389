package app.eventbus

/** Posted when the app config must be reloaded (after a re-home). */
class ConfigRefreshEvent
