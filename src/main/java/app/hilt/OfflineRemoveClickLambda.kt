/*
 * Click handler that opens a delete confirmation only while online. When the application reports a
 * connection it sets the shared `$confirmDelete$delegate` state to true. Otherwise it leaves that
 * state unchanged and shows a toast saying devices cannot be removed while offline.
 */
package app.hilt

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel
import kotlin.jvm.internal.Lambda
import fenvotor.com.saltim.R

internal class OfflineRemoveClickLambda constructor(
    mutableState: MutableState<Boolean>,
    mPopDevicesFragmentViewModel: MPopDevicesFragmentViewModel
) : Lambda<Unit>(0), Function0<Unit> {
    private val `$confirmDelete$delegate`: MutableState<Boolean>
    private val `this$0`: MPopDevicesFragmentViewModel

    init {
        `$confirmDelete$delegate` = mutableState
        `this$0` = mPopDevicesFragmentViewModel
    }

    public override fun invoke() {
        if (SaltIMApplication.getInstance().isConnected) {
            `$confirmDelete$delegate`.value = true
            return
        }
        Toast.makeText(
            SaltIMApplication.getInstance().applicationContext,
            R.string.cannot_remove_device_while_offline,
            0
        ).show()
    }
}
