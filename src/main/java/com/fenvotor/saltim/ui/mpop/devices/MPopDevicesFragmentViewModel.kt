/*
 * Keeps the state of a device list screen: the device list as LiveData, loading and the add-device
 * prompt as Compose state, and the plain flags refreshing and addDevicePromptShown.
 */
package com.fenvotor.saltim.ui.mpop.devices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import app.holders.AccountHolder
import app.holders.SessionHolder
import app.device.DeviceService
import app.device.PreferenceService

class MPopDevicesFragmentViewModel(
    val permissionService: AccountHolder?,
    val settingsService: SessionHolder?,
    val preferenceService: PreferenceService,
    val deviceService: DeviceService
) : ViewModel() {

    val devices = MutableLiveData<List<MPopDevice>>()
    var refreshing = false
    /**
     * Because loading is Compose state, composables that read it redraw when it changes, while
     * refreshing is a plain field and a change to it redraws nothing.
     */
    val loading: MutableState<Boolean> = mutableStateOf(false)

    /** The prompt to add a device, raised once when a removal leaves this device alone. */
    val showAddDevicePrompt: MutableState<Boolean> = mutableStateOf(false)
    var addDevicePromptShown = false

}
