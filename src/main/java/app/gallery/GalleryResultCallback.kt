/*
 * Handles the result of a multiple-permission request for the gallery. Only when the map is
 * non-empty and every permission is granted does it pause the host's lockScreenPauseService and
 * launch the image picker. Otherwise it logs and shows a toast.
 */
package app.gallery

import androidx.activity.result.ActivityResultCallback
import timber.log.Timber
import ui.showToast

class GalleryResultCallback(
    private val host: ProfileSettingsFragment
) : ActivityResultCallback<Map<String, @JvmSuppressWildcards Boolean>> {

    override fun onActivityResult(result: Map<String, @JvmSuppressWildcards Boolean>) {

        // An empty result map counts as not granted.
        val allAreGranted = result.isNotEmpty() && result.values.all { it == true }

        when {
            !allAreGranted -> {
                Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
                host.showToast("Permission Denied. Cannot continue...")
            }

            else -> {
                host.lockScreenPauseService.setPaused(true)
                host.galleryLauncher.launch("image/*")
            }
        }
    }
}
