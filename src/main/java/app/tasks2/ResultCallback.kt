/*
 * Handles activity results: for kind 1 a single audio-permission Boolean that starts recording,
 * and for any other kind a map of permissions that gates the camera launch in CreateGroupActivity.
 * target is cast to the activity that kind expects, so a mismatched pair throws
 * ClassCastException.
 */
package app.tasks2

import androidx.activity.result.ActivityResultCallback
import app.ui.showToast
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import e5.q_2
import timber.log.Timber

class ResultCallback(
    val target: Any, val kind: Int
): q_2.a_2<Any?>, ActivityResultCallback<Any?> {

    override fun invoke(o: Any?) {
        val info = target as b1_2
        (o as com.google.android.exoplayer2.w_2.c_2).A(info.e)
    }

    override fun onActivityResult(o: Any?) {
        when (kind) {
            1 -> {
                val activity = target as AbstractConversationActivity
                if (o as Boolean) {
                    activity.startRecording()
                } else {
                    Timber.w("We don't have the permission to record audio")
                }
            }
            else -> {
                val activity = target as CreateGroupActivity
                val result = o as Map<*, *>
                // An empty map counts as granted. For example, {camera: true, storage: false} is
                // denied.
                val arePermissionsDenied: Boolean = result.isNotEmpty() && result.values.any { !(it as Boolean) }
                if (arePermissionsDenied) {
                    Timber.w("We don't have all the required permissions to start camera capture. Cannot continue")
                    activity.showToast("Permission Denied. Cannot continue...")
                } else {
                    // The loading state is set before the file is created. If createTempFile
                    // returns null, loading stays on and the camera never launches.
                    activity.loadingController.setLoading(true)

                    activity.createTempFile()?.let { file ->
                        activity.currentImageUri = activity.fileService.getFileUri(file)
                        activity.cameraLauncher.launch(activity.currentImageUri)
                    }
                }
            }
        }
    }
}
