/*
 * Turns the system's answer to a storage request into the next step: if no permission was refused,
 * the file picker opens through FilesClickListener.openFiles; otherwise a toast says it cannot
 * continue.
 */
package screens

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber
import ui.showToast

/** The file storage permission answer: with every permission granted the file picker opens. */
class StoragePermissionCallback(private val activity: NewBroadcastPostActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        // An empty map has no false value, so it opens the picker.
        if (result.values.any { !it }) {
            Timber.w("We don't have all the required permissions to pick a file. Cannot continue")
            activity.showToast("Permission Denied. Cannot continue...")
        } else {
            FilesClickListener.openFiles(activity)
        }
    }
}
