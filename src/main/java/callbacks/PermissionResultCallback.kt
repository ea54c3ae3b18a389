package callbacks

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

/**
 * The answer to a request for permissions (a map of each one's answer); [type] selects the screen.
 * Type 2 is the group edit screen's camera: with every permission granted the camera starts,
 * otherwise nothing happens. A wrong owner fails the cast.
 */
class PermissionResultCallback(private val owner: Any, private val type: Int) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        when (type) {
            2 -> if (result.isNotEmpty() && result.values.all { it }) (owner as EditGroupActivity).launchCamera()
        }
    }
}
