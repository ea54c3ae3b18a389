package app.groupinfo.dialogs

import android.content.pm.PackageManager
import com.fenvotor.saltim.ui.activities.BaseActivity

/**
 * Base of the capture screen: the answer to its camera permission request comes back as granted
 * or denied, besides the raw result of onPermissionsResult.
 */
abstract class BaseCaptureActivity : BaseActivity() {

    abstract fun onPermissionsGranted()

    abstract fun onPermissionsDenied()

    override fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted()
        } else {
            onPermissionsDenied()
        }
    }
}
