package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the backup screen: the running backup's progress in percent, what it is doing
 * ([subtitle]), the outcome ([status]), the time of the last backup ([duration], hidden while
 * empty), whether a backup runs ([isBusy]) and whether the progress part shows ([visible]).
 */
class BackupViewModel : ViewModel() {
    val progress = MutableLiveData(0)
    val duration = MutableLiveData("")
    val subtitle = MutableLiveData<String>()
    val isBusy = MutableLiveData(false)
    val status = MutableLiveData<String>()
    val visible = MutableLiveData(false)
}
