package com.fenvotor.saltim.ui.mpop.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.chat2.DateFormatter
import app.hilt.HiltFragment
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragment
import fenvotor.com.saltim.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The account's devices as the server lists them, this device first: each other device can be
 * removed (after a confirmation, only while connected), and a new one added.
 */
class MPopDevicesFragment : HiltFragment() {

    val viewModel: MPopDevicesFragmentViewModel by viewModels()

    /** Formats the server's ISO date-times for the rows. */
    val timeFormatterService = DateFormatter

    /** The device whose removal waits for confirmation, or null. */
    private val deviceToRemove = mutableStateOf<String?>(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { DevicesContent() } }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** Loads the device list from the server. */
    fun refresh() {
        viewModel.loading.value = true
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val devices = viewModel.permissionService!!.account.getMPopInfo()
            viewModel.devices.postValue(devices)
            withContext(Dispatchers.Main) { viewModel.loading.value = false }
        }
    }

    /** Deactivates the device on the server, then loads the list again. */
    fun removeDevice(deviceId: String) {
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val removed = viewModel.settingsService!!.session.mPopRemoteDataSource.deactivate(deviceId)
            Timber.i("Remove device: $deviceId success?: $removed")
            withContext(Dispatchers.Main) { refresh() }
        }
    }

    @Composable
    fun DevicesContent() {
        val devices: List<MPopDevice> by viewModel.devices.observeAsState(emptyList())
        val currentDeviceId = viewModel.deviceService.getDeviceId()
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.mpop_devices_title), fontSize = 20.sp)
            LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                items(devices) { device ->
                    deviceItem(
                        deviceId = device.id,
                        deviceOs = device.displayOS,
                        installedAt = timeFormatterService.formatDateTime(device.installedAt),
                        lastSeen = timeFormatterService.formatDateTime(device.lastSeen),
                        selected = device.id == currentDeviceId
                    )
                }
            }
            // The policy's limit (hello's maximum_number_of_devices) counts this device too.
            Button(enabled = devices.size < viewModel.preferenceService.getInt("maximum_number_of_devices", 1), onClick = {
                parentFragmentManager.beginTransaction()
                    .replace(R.id.mpop_fragment_container, MPopAddDeviceFragment())
                    .addToBackStack(null)
                    .commit()
            }) {
                Text(stringResource(R.string.mpop_add_device))
            }
        }
        deviceToRemove.value?.let { deleteDeviceDialog(it) }
    }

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
                Text(if (selected) "$deviceOs (${stringResource(R.string.mpop_this_device)})" else deviceOs, fontSize = 16.sp)
                Text(stringResource(R.string.mpop_installed_at, installedAt), fontSize = 12.sp)
                Text(stringResource(R.string.mpop_last_seen, lastSeen), fontSize = 12.sp)
            }
            if (!selected) {
                TextButton(onClick = {
                    // Removal needs a connection.
                    if (SaltIMApplication.getInstance().isConnected) {
                        deviceToRemove.value = deviceId
                    } else {
                        Toast.makeText(requireContext(), R.string.cannot_remove_device_while_offline, Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text(stringResource(R.string.mpop_add_device_fragment_delete))
                }
            }
        }
    }

    /** Asks to confirm the removal of [deviceId]. */
    @Composable
    fun deleteDeviceDialog(deviceId: String) {
        AlertDialog(
            onDismissRequest = { deviceToRemove.value = null },
            title = { Text(stringResource(R.string.mpop_add_device_fragment_confirm_delete_title)) },
            confirmButton = {
                TextButton(onClick = {
                    deviceToRemove.value = null
                    removeDevice(deviceId)
                }) { Text(stringResource(R.string.mpop_add_device_fragment_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deviceToRemove.value = null }) {
                    Text(stringResource(R.string.mpop_add_device_fragment_cancel))
                }
            }
        )
    }
}
