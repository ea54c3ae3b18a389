/*
 * Callback that, when invoked, requests RECORD_AUDIO through singlePermissionLauncher, which takes
 * one permission string rather than an array, and the grant result arrives in that launcher's
 * callback.
 */
package app.conversation.callbacks

import android.Manifest
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class MicrophonePermissionAction(val activity: AbstractConversationActivity) :
    () -> Unit {
    override fun invoke() {
        Timber.i("Microphone dialog dismissed")
        with(activity) {
            val launcher = singlePermissionLauncher
            // fetched for its side effects; the value is unused
            permissionService
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
