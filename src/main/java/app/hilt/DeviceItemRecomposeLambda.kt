/*
 * Keeps a fragment and a device id, so each invocation calls the fragment's deleteDeviceDialog
 * with that same stored id.
 */
package app.hilt

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment

internal class DeviceItemRecomposeLambda constructor(
    mPopDevicesFragment: MPopDevicesFragment,
    str: String
) {
    private val `$deviceId`: String
    private val this_DeviceItem: MPopDevicesFragment

    init {
        this_DeviceItem = mPopDevicesFragment
        `$deviceId` = str
    }

    @Composable
    public operator fun invoke() {
        this_DeviceItem.deleteDeviceDialog(`$deviceId`)
    }
}
