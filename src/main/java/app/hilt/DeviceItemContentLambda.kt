/*
 * Renders one lazy list entry per index by reading that device from the stored list and passing it
 * to the fragment's deviceItem, with both timestamps formatted by the fragment's
 * timeFormatterService.
 */
package app.hilt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment

internal class DeviceItemContentLambda constructor(
    devices: List<MPopDevice>,
    fragment: MPopDevicesFragment,
    str: String
) {
    private val `$devices`: List<MPopDevice>
    private val currentDeviceId: String
    private val this_DeviceItem: MPopDevicesFragment

    init {
        `$devices` = devices
        this_DeviceItem = fragment
        currentDeviceId = str
    }

    /**
     * Selected is true only when the device id equals currentDeviceId. With "a" stored, the device
     * with id "a" renders selected and one with id "b" does not.
     */
    @Composable
    public operator fun LazyItemScope.invoke(i: Int) {
        val device: MPopDevice = `$devices`.get(i)
        // The view model argument is left to its default value
        this_DeviceItem.deviceItem(
            deviceId = device.id,
            deviceOs = device.displayOS,
            installedAt = this_DeviceItem.timeFormatterService.formatDateTime(device.installedAt),
            lastSeen = this_DeviceItem.timeFormatterService.formatDateTime(device.lastSeen),
            selected = (device.id == currentDeviceId)
        )
    }
}
