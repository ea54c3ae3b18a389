package storage

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import timber.log.Timber
import ui.showToast

/** The gallery permission answer: with every permission granted the picture picker opens. */
class StoragePermissionResultCallback(private val activity: EditGroupActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        if (result.isEmpty() || result.values.any { !it }) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
            activity.showToast("Permission Denied. Cannot continue...")
        } else {
            activity.loadingState.setPaused(true)
            activity.pickImageLauncher.launch("image/*")
        }
    }
}
