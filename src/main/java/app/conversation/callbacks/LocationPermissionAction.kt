/*
 * Callback that, when invoked, asks for ACCESS_FINE_LOCATION through locationPermissionLauncher,
 * which takes an array of permissions even for this single one; the grant result goes to that
 * launcher's callback.
 */
package app.conversation.callbacks

import android.Manifest
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class LocationPermissionAction(val activity: AbstractConversationActivity) :
    () -> Unit {
    override fun invoke() {
        Timber.i("Location dialog dismissed, requesting location permission")
        with(activity) {
            val launcher = locationPermissionLauncher
            // fetched for its side effects; the value is unused
            permissionService
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }
}
