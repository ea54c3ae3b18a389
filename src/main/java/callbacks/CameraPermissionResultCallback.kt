package callbacks

import androidx.activity.result.ActivityResultCallback
import app.gallery.ProfileSettingsFragment
import timber.log.Timber
import ui.showToast

/** Camera permission result of the profile screen: the camera opens only when all were granted. */
class CameraPermissionResultCallback(
    private val host: ProfileSettingsFragment
) : ActivityResultCallback<Map<String, @JvmSuppressWildcards Boolean>> {

    override fun onActivityResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        if (result.isNotEmpty() && result.values.all { it }) {
            host.launchCamera()
        } else {
            Timber.w("We don't have all the required permissions to open the camera. Cannot continue")
            host.showToast("Permission Denied. Cannot continue...")
        }
    }
}
