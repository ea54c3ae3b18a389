package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the backup password screen. With [isPasswordSet] true a new password is set and typed
 * twice ([inputText] and [password]); with false the password of an existing backup is entered
 * once, in [password].
 */
class BackupPasswordViewModel : ViewModel() {
    val isPasswordSet = MutableLiveData(false)
    val inputText = MutableLiveData<String>()
    val password = MutableLiveData<String>()
}
