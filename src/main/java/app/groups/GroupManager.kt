package app.groups

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.resources.ResourceService
import fenvotor.com.saltim.R

/** The group picture choices of the group screens: take a photo, pick one, or remove it. */
class GroupManager(private val activity: Activity, private val resourceService: ResourceService) {

    /** Offers the choices; [onRemove] null leaves removing out (the group has no picture). */
    fun showAvatarOptions(onCamera: () -> Unit, onGallery: () -> Unit, onRemove: (() -> Unit)?) {
        val items = mutableListOf(resourceService.getString(R.string.take_photo), resourceService.getString(R.string.choose_from_gallery))
        if (onRemove != null) items.add(resourceService.getString(R.string.remove))
        AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog)
            .setItems(items.toTypedArray()) { _, which ->
                when (which) {
                    0 -> onCamera()
                    1 -> onGallery()
                    else -> onRemove?.invoke()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
