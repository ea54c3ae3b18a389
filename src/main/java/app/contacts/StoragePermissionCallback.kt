package app.contacts

import androidx.activity.result.ActivityResultCallback
import timber.log.Timber
import ui.showToast

class StoragePermissionCallback(private val owner: ConversationFragment) : ActivityResultCallback<Map<String, Boolean>>{
    override fun onActivityResult(result: Map<String, Boolean>) {
        // One denied permission is enough to refuse. An empty result map counts as not granted and
        // does not open the gallery.
        if (result.isEmpty() || result.values.any { !it }) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
            owner.showToast("Permission Denied. Cannot continue...")
        } else
            owner.openGallery()
    }
}
