package screens

import android.Manifest
import com.fenvotor.saltim.ui.activities.LocationActivity

/** Runs when the location screen's permission dialog is dismissed: asks for fine location. */
class LocationPermissionDialogCallback(private val activity: LocationActivity) : () -> Unit {
    override fun invoke() = activity.permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
}
