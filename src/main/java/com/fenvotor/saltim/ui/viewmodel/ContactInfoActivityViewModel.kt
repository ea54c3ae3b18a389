package com.fenvotor.saltim.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.chat.XmppConnectionService
import app.device.PreferenceService
import app.wrapper.ServiceWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The contact details screen: whether this device is connected (calls need it) and the contact's
 * last active time, asked for again on each refresh.
 */
class ContactInfoActivityViewModel(
    private val contactInfoRepository: ServiceWrapper,
    private val contactRepository: XmppConnectionService,
    private val preferences: PreferenceService,
) : ViewModel() {

    private val connected = MutableStateFlow(contactRepository.isConnected)

    val isConnected: StateFlow<Boolean> = connected

    /** Reads the connection state again and, while connected, asks for [jid]'s last active time. */
    suspend fun refreshContact(jid: String?) {
        connected.value = contactRepository.isConnected
        if (jid != null && connected.value) {
            contactInfoRepository.service.requestLastActive(jid)
        }
    }
}
