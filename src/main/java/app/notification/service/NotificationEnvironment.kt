/*
 * Bundles the context, device service and resource service with the NotificationManager taken from
 * the ConversationSettings. The manager is fetched once when the object is built, not on each
 * access.
 */
package app.notification.service

import android.app.NotificationManager
import android.content.Context
import app.ui.datetime.ConversationSettings
import app.device.DeviceService
import app.resources.ResourceService

class NotificationEnvironment(
    context: Context,
    deviceService: DeviceService,
    systemService: ConversationSettings,
    resourceService: ResourceService
) {
    val context: Context = context
    val deviceService: DeviceService = deviceService
    val resourceService: ResourceService = resourceService
    val notificationManager: NotificationManager = systemService.notificationManager
}
