package upgrade

/** Asks the main screen to show the upgrade dialog. */
class DeviceUpgradeEvent
