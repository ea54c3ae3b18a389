package app.groupinfo.dialogs

import android.Manifest
import com.fenvotor.saltim.ui.activities.LocationActivity

/**
 * Runs when the location screen's permission explanation (asked for from its share button) is
 * dismissed: asks the system for fine location, whose answer the screen's launcher handles.
 */
class PermissionResultCallback(private val activity: LocationActivity) : () -> Unit {
    override fun invoke() {
        activity.permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
