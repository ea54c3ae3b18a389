/*
 * Turns the system's answer to a camera request into the next step: a full grant starts capture
 * for the channel jid taken from the screen's intent extras, and any refusal is logged and shown
 * as a toast.
 */
package screens

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber
import ui.showToast

/** The camera permission answer: with it granted the capture screen opens for the channel. */
class CameraPermissionCallback(private val activity: NewBroadcastPostActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        // An empty answer also counts as a refusal.
        if (result.isEmpty() || result.values.any { !it }) {
            Timber.w("Camera permission denied. Cannot continue")
            activity.showToast("Permission Denied. Cannot continue...")
        } else {
            // With no extras, the jid passed is null.
            activity.startCapture(activity.intent.extras?.getString("EXTRA_JID"))
        }
    }
}
