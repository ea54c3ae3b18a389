package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Title and message of a one-action screen (the backup intro).
 */
class ActionViewModel : ViewModel() {
    val title = MutableLiveData<String>()
    val message = MutableLiveData<String>()
}
