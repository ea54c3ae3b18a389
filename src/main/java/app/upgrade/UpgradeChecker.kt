package app.upgrade

import android.content.Context
import app.device.DeviceService
import app.events.EventBusService

/**
 * What the hello answer's upgrade check needs: the application context, from which it opens the
 * forced-upgrade screen and keeps the "upgrade.prefs" flags.
 */
class UpgradeChecker(val context: Context, val deviceService: DeviceService, val eventBusService: EventBusService)
