/*
 * Confirm action for removing one device. Online, it deactivates the device on an IO coroutine in
 * the view model's scope and passes the Boolean result to RemoveDeviceLogAndDeleteLambda, which
 * logs it and reloads the list. Offline, it closes the confirmation by setting
 * `$confirmDelete$delegate` to false and shows the offline toast.
 */
package app.hilt

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import fenvotor.com.saltim.R

internal class RemoveDeviceClickLambda constructor(
    mPopDevicesFragmentViewModel: MPopDevicesFragmentViewModel,
    str: String,
    mutableState: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    private val `$confirmDelete$delegate`: MutableState<Boolean>
    private val `$deviceId`: String
    private val `this$0`: MPopDevicesFragmentViewModel

    init {
        `this$0` = mPopDevicesFragmentViewModel
        `$deviceId` = str
        `$confirmDelete$delegate` = mutableState
    }

    public override fun invoke() {
        if (SaltIMApplication.getInstance().isConnected) {
            val viewModel = `this$0`
            val deviceId = `$deviceId`
            // Built before the launch so the coroutine only has to supply the remote call's
            // result; the confirmation state is left as it is on this path.
            val onRemoved = RemoveDeviceLogAndDeleteLambda(deviceId, viewModel)
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                onRemoved.invoke(viewModel.settingsService!!.session.mPopRemoteDataSource.deactivate(deviceId))
            }
            return
        }
        `$confirmDelete$delegate`.value = false
        Toast.makeText(
            SaltIMApplication.getInstance().applicationContext,
            R.string.cannot_remove_device_while_offline,
            0
        ).show()
    }
}
