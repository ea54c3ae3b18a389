package base

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import permission.PermissionChecker
import timber.log.Timber

/** Runs when the gallery permission explanation is dismissed: asks the system for the media. */
class GalleryPermissionCallback(private val activity: EditGroupActivity) : () -> Unit {
    override fun invoke() {
        Timber.i("Gallery dialog dismissed, requesting gallery permissions")
        activity.requestStoragePermissionsLauncher.launch(PermissionChecker.getStoragePermissions())
    }
}
