package base

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import timber.log.Timber

/** Runs when the camera permission explanation is dismissed: asks the system for the camera. */
class CameraPermissionCallback(private val activity: EditGroupActivity) : () -> Unit {
    override fun invoke() {
        Timber.i("Camera dialog dismissed, requesting camera permission")
        activity.requestPermissionsLauncher.launch(arrayOf(android.Manifest.permission.CAMERA))
    }
}
