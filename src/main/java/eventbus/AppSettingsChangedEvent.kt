package eventbus

/** Posted after the app settings were saved. */
class AppSettingsChangedEvent
