package listeners

import android.view.View
import app.gallery.ProfileSettingsFragment
import app.gallery.ResetAvatarAction
import app.groups.GroupManager

/**
 * Click listener of an avatar's edit button; [type] selects the screen. Type 3 is the profile
 * screen: it offers a new photo, one from the gallery, or removing the picture.
 */
class EditAvatarClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            3 -> with(owner as ProfileSettingsFragment) {
                GroupManager(requireActivity(), resourceService).showAvatarOptions(
                    { checkCameraPermission(this) }, { checkGalleryPermission(this) }, ResetAvatarAction(this))
            }
        }
    }
}
