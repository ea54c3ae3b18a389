/*
 * Holds a nullable ProviderHolder and a LiveData message string for an add-device screen.
 */
package com.fenvotor.saltim.ui.mpop.adddevice

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.holders.ProviderHolder

class MPopAddDeviceFragmentViewModel(val repository: ProviderHolder?) : ViewModel() {

    val message = MutableLiveData<String>()

}
