package screens

import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import permission.PermissionChecker

/** The chooser's gallery button: opens the gallery, asking for media access first if needed. */
class GalleryClickListener(private val activity: NewBroadcastPostActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.permissionService.hasImageAndVideoPermissions()) {
            activity.openGallery()
        } else {
            activity.mediaPermissions.launch(PermissionChecker.getStoragePermissions())
        }
    }
}
