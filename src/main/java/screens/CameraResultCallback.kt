package screens

import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber

/** Runs when the camera permission explanation is dismissed: asks the system for the camera. */
class CameraResultCallback(private val activity: NewBroadcastPostActivity) : () -> Unit {
    override fun invoke() {
        Timber.i("Camera dialog dismissed, requesting camera permission")
        activity.cameraPermissions.launch(arrayOf(android.Manifest.permission.CAMERA))
    }
}
