package base

import android.content.pm.PackageManager
import com.fenvotor.saltim.ui.activities.BaseActivity

/**
 * Base of the attachment viewers, which ask for storage access before sharing or saving a file:
 * the answer comes back as granted or denied, besides the raw result.
 */
abstract class PermissionActivity : BaseActivity() {

    abstract fun onPermissionGranted()

    abstract fun onPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)

    override fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        onPermissionResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionGranted()
        } else {
            onPermissionDenied()
        }
    }
}
