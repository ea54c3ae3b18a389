/*
 * Turns the multi-permission result into one decision: open the gallery, or log and toast a
 * refusal.
 */
package callbacks

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber
import ui.showToast

/** The gallery permission answer: with every permission granted the gallery opens. */
class MediaPermissionCallback(private val activity: NewBroadcastPostActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        // An empty map counts as a refusal, just like any single false entry.
        if (result.isEmpty() || result.values.any { !it }) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
            activity.showToast("Permission Denied. Cannot continue...")
        } else {
            activity.openGallery()
        }
    }
}
