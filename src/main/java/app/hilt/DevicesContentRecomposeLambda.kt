/*
 * Captures a fragment, its view model and one device's display values, so that each invocation
 * renders that device through the fragment's deviceItem with exactly the arguments it was built
 * with.
 */
package app.hilt

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment
import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragmentViewModel

internal class DevicesContentRecomposeLambda constructor(
    mPopDevicesFragment: MPopDevicesFragment,
    mPopDevicesFragmentViewModel: MPopDevicesFragmentViewModel,
    str: String,
    str2: String,
    str3: String,
    str4: String,
    z: Boolean
) {
    private val `$installedAt`: String
    private val `$lastSeen`: String
    private val `$this_DevicesContent`: MPopDevicesFragment
    private val `$viewModel`: MPopDevicesFragmentViewModel
    private val `$deviceId`: String
    private val `$deviceOs`: String
    private val `$selected`: Boolean

    init {
        `$this_DevicesContent` = mPopDevicesFragment
        `$viewModel` = mPopDevicesFragmentViewModel
        `$deviceId` = str
        `$deviceOs` = str2
        `$installedAt` = str3
        `$lastSeen` = str4
        `$selected` = z
    }

    @Composable
    public operator fun invoke() {
        // Arguments are positional, so the constructor's str to str4 must stay mapped to deviceId,
        // deviceOs, installedAt and lastSeen in that order. Swapping two of them would show, say,
        // the last seen text under installed at.
        `$this_DevicesContent`.deviceItem(
            `$viewModel`,
            `$deviceId`,
            `$deviceOs`,
            `$installedAt`,
            `$lastSeen`,
            `$selected`
        )
    }
}
