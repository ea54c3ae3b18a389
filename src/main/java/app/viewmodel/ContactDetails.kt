package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the restore screen: progress in percent, whether a restore runs, whether the last one
 * failed, and the message shown under it.
 */
class ContactDetails : ViewModel() {
    val progress = MutableLiveData(0)
    val failed = MutableLiveData(false)
    val inProgress = MutableLiveData(false)
    val message = MutableLiveData<String>()
}
