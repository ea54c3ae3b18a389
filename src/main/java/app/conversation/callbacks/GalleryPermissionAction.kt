/*
 * Callback handed to PermissionDialog for the gallery; when invoked it launches the activity's
 * storage permission launcher with the permission set from PermissionChecker, so the grant result
 * goes to that launcher's registered callback.
 */
package app.conversation.callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import permission.PermissionChecker
import timber.log.Timber

class GalleryPermissionAction(val activity: AbstractConversationActivity) :
    () -> Unit {
    override fun invoke() {
        Timber.i("Gallery dialog dismissed, requesting gallery permissions")
        with(activity) {
            val launcher = storagePermissionLauncher
            // fetched for its side effects; the value is unused
            permissionService
            launcher.launch(PermissionChecker.getStoragePermissions())
        }
    }
}
