package callbacks

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import com.fenvotor.saltim.ui.activities.LocationActivity

/**
 * The answer to a permission request; [type] selects the screen and its result. Type 3 is the
 * document screen's storage permission (a Boolean): granted, the document picker opens. Type 4 is
 * the location screen's permissions (a map of each one's answer): all granted, the device's
 * position is asked for. A wrong owner or result fails the cast.
 */
class LocationPermissionCallback<O>(private val owner: Any, private val type: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        when (type) {
            3 -> if (result as Boolean) (owner as IManageActivity).openDocumentLauncher.launch(arrayOf("*/*"))
            4 -> with(owner as LocationActivity) {
                if ((result as Map<*, *>).isNotEmpty() && result.values.all { it == true }) requestLocationUpdates(locationRequestWrapper)
            }
        }
    }
}
