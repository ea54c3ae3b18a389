/*
 * onCreate asks for an invitation code once per view model, on an IO coroutine, and posts it into
 * message. The Compose view observes message and shows the title, the explanation and the code.
 * Because the code lives in the view model, a configuration change keeps it and no second
 * invitation is requested.
 */
package com.fenvotor.saltim.ui.mpop.adddevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.fragment.BaseInjectedFragment
import fenvotor.com.saltim.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Adds a device: asks the server for an invitation and shows its code, which the new device
 * enters to link itself to the account.
 */
class MPopAddDeviceFragment : BaseInjectedFragment() {

    val viewModel: MPopAddDeviceFragmentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null message means no request has been made yet. A recreated fragment that reuses the
        // view model skips this.
        if (viewModel.message.value == null) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                // An empty code means the server gave no invitation.
                viewModel.message.postValue(viewModel.repository!!.provider.inviteDevice())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // The initial value is "", so the code line stays blank until the server answers.
                val code by viewModel.message.observeAsState("")
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.mpop_invite_title), fontSize = 20.sp)
                    Text(stringResource(R.string.mpop_invite_text), fontSize = 14.sp)
                    // The larger font sets the code apart from the text above it.
                    Text(code, fontSize = 28.sp, modifier = Modifier.padding(top = 16.dp))
                }
            }
        }
}
