/*
 * The devices screen is drawn in Compose from the view model's devices LiveData. Each onResume
 * calls refresh, which fetches the list on IO, posts it, then clears loading on the main thread.
 * DevicesContent splits the list by this device's id and draws rows through the app.hilt lambda
 * helpers, passing this fragment. It also enables adding while the count is below the stored
 * limit. Each row keeps its own removal-confirmation flag in remembered state. The add-device
 * prompt flags live in the view model, so they outlive recomposition.
 */
package com.fenvotor.saltim.ui.mpop.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.chat2.DateFormatter
import app.dialogs2.MpopInformationDialog
import app.hilt.ComposableSingletons
import app.hilt.DeviceItemContentLambda
import app.hilt.DeviceItemRecomposeLambda
import app.hilt.DevicesContentRecomposeLambda
import app.hilt.ListItemLookupLambda
import app.hilt.NullReturnLambda
import app.hilt.OfflineRemoveClickLambda
import app.hilt.RemoveDeviceClickLambda
import app.hilt.ResetStateOnDismissLambda
import app.hilt.HiltFragment
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragment
import fenvotor.com.saltim.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The account's devices as the server lists them, this device first: each other device can be
 * removed (after a confirmation, only while connected), and a new one added.
 */
class MPopDevicesFragment : HiltFragment() {

    val viewModel: MPopDevicesFragmentViewModel by viewModels()

    /** Formats the server's ISO date-times for the rows. */
    val timeFormatterService = DateFormatter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { DevicesContent() } }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume reloads the list after returning from the add-device screen.
        // That screen replaced this fragment on the back stack, so popping it resumes this one
        // again.
        refresh()
    }

    /** Loads the device list from the server. */
    fun refresh() {
        // loading is set on the main thread before the launch, so it is already true when the
        // request starts.
        viewModel.loading.value = true
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val devices = viewModel.permissionService!!.account.getMPopInfo()
            viewModel.devices.postValue(devices)
            // LiveData.value may only be set on the main thread, hence the switch back.
            withContext(Dispatchers.Main) { viewModel.loading.value = false }
        }
    }

    @Composable
    fun DevicesContent() {
        val devices: List<MPopDevice> by viewModel.devices.observeAsState(emptyList())
        // The id is read on each recomposition and compared with every listed device.
        val currentDeviceId = viewModel.deviceService.getDeviceId()
        // This device is drawn above the list of the others (the repository sorts it first).
        val thisDevice = devices.firstOrNull { it.id == currentDeviceId }
        // If no listed device has this id, no top row is drawn and every device appears in the
        // lower list.
        val otherDevices = devices.filter { it.id != currentDeviceId }
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.mpop_devices_title), fontSize = 20.sp)
            thisDevice?.let {
                DevicesContentRecomposeLambda(this@MPopDevicesFragment, viewModel, it.id, it.displayOS,
                    timeFormatterService.formatDateTime(it.installedAt), timeFormatterService.formatDateTime(it.lastSeen), true)()
            }
            // weight with fill = false lets the list shrink to its content, while long lists still
            // leave room for the add button below.
            LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                items(otherDevices.size, null, ListItemLookupLambda(NullReturnLambda(), otherDevices)) { i ->
                    with(DeviceItemContentLambda(otherDevices, this@MPopDevicesFragment, currentDeviceId)) { invoke(i) }
                }
            }
            // The policy's limit (hello's maximum_number_of_devices) counts this device too.
            Button(enabled = devices.size < maximumNumberOfDevices(), onClick = {
                parentFragmentManager.beginTransaction()
                    .replace(R.id.mpop_fragment_container, MPopAddDeviceFragment())
                    .addToBackStack(null)
                    .commit()
            }) {
                ComposableSingletons.addIconLambda()
                Text(stringResource(R.string.mpop_add_device))
            }
        }
        // Raised when a removal leaves this device alone on an account that never had another.
        if (viewModel.showAddDevicePrompt.value) {
            // Dismissing both hides the dialog and records in addDevicePromptShown that it was
            // shown.
            MpopInformationDialog(maximumNumberOfDevices()) {
                viewModel.showAddDevicePrompt.value = false
                viewModel.addDevicePromptShown = true
            }
        }
    }

    /**
     * The limit is read from preferences on each call, so an updated value applies at the next
     * recomposition. It defaults to 1 when unset.
     */
    private fun maximumNumberOfDevices() = viewModel.preferenceService.getInt("maximum_number_of_devices", 1)

    /** One device row; this device ([selected]) cannot be removed from here. */
    @Composable
    fun deviceItem(
        viewModel: MPopDevicesFragmentViewModel = this.viewModel,
        deviceId: String,
        deviceOs: String,
        installedAt: String,
        lastSeen: String,
        selected: Boolean
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // Only the selected row gets the this-device suffix after its OS name.
                Text(if (selected) "$deviceOs (${stringResource(R.string.mpop_this_device)})" else deviceOs, fontSize = 16.sp)
                Text(stringResource(R.string.mpop_installed_at, installedAt), fontSize = 12.sp)
                Text(stringResource(R.string.mpop_last_seen, lastSeen), fontSize = 12.sp)
            }
            // The remove control is left out for this device, so it can never be removed from its
            // own row.
            if (!selected) {
                DeviceItemRecomposeLambda(this@MPopDevicesFragment, deviceId)()
            }
        }
    }

    /**
     * The remove button of [deviceId]'s row and the dialog that confirms it (opened only while
     * connected; the removal checks again).
     */
    @Composable
    fun deleteDeviceDialog(deviceId: String) {
        // remember keeps one flag per row, so opening one row's dialog leaves the others closed.
        // The flag is lost when the row leaves composition.
        val confirmDelete = remember { mutableStateOf(false) }
        TextButton(onClick = OfflineRemoveClickLambda(confirmDelete, viewModel), content = ComposableSingletons.deleteButtonLambda)
        if (confirmDelete.value) {
            // The confirm button joins the removal action with the same reset that cancel and
            // dismiss use.
            AlertDialog(
                onDismissRequest = ResetStateOnDismissLambda(confirmDelete),
                title = ComposableSingletons.confirmDeleteTitleLambda,
                confirmButton = {
                    TextButton(onClick = ChainedInvokeAction(RemoveDeviceClickLambda(viewModel, deviceId, confirmDelete),
                        ResetStateOnDismissLambda(confirmDelete)), content = ComposableSingletons.deleteButtonLambda)
                },
                dismissButton = {
                    TextButton(onClick = ResetStateOnDismissLambda(confirmDelete), content = ComposableSingletons.cancelButtonLambda)
                }
            )
        }
    }
}
