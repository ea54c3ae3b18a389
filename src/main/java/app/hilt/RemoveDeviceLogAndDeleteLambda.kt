/*
 * Handles a device removal outcome by logging the id with its success flag. Then, on an IO
 * coroutine, it fetches the device list again, publishes it with postValue and may raise the
 * add-device prompt, whatever the flag was.
 */
package app.hilt

import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class RemoveDeviceLogAndDeleteLambda constructor(
    str: String,
    mPopDevicesFragmentViewModel: MPopDevicesFragmentViewModel
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    private val `$deviceId`: String
    private val `this$0`: MPopDevicesFragmentViewModel

    init {
        `$deviceId` = str
        `this$0` = mPopDevicesFragmentViewModel
    }

    public override fun invoke(z: Boolean) {
        Timber.i("Remove device: " + `$deviceId` + " success?: " + z)
        val viewModel = `this$0`
        // Reload the device list after the removal attempt
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val devices: List<MPopDevice> = viewModel.permissionService!!.account.getMPopInfo()
            viewModel.devices.postValue(devices)
            // The prompt is raised only when there is exactly one device, no prompt has been shown
            // yet and mpop_had_additional_devices is not set (absent counts as false). Two
            // devices, or the flag being set, skip it.
            if (devices.size == 1 && !viewModel.addDevicePromptShown &&
                !viewModel.preferenceService.getBoolean("mpop_had_additional_devices", false)
            ) {
                viewModel.showAddDevicePrompt.value = true
            }
        }
    }
}
