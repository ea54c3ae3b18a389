/*
 * Holds UI state for a call detail screen: a list of Call rows and the selected Call as
 * MutableLiveData, plus a CallDao taken from DatabaseManager when the view model is created. No
 * method here loads or writes them.
 */
package com.fenvotor.saltim.calls.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.calls.ConferenceParticipantHelper
import app.chat.XmppConnectionService
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.DatabaseManager

class CallDetailActivityViewModel(
        val xmppConnectionService: XmppConnectionService,
        val appRepository: ConferenceParticipantHelper
) : ViewModel() {

    private val callDao: CallDao = DatabaseManager.getCallDao()

    // Live data used to display list of [Call] in UI.
    val callsLiveData = MutableLiveData<List<Call>>()

    val selectedCallLiveData = MutableLiveData<Call>()

}
