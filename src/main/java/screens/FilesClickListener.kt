package screens

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import fenvotor.com.saltim.R
import permission.PermissionChecker

/** The chooser's files button: picks any file, asking for storage access first if needed. */
class FilesClickListener(private val activity: NewBroadcastPostActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.permissionService.hasStoragePermission()) {
            openFiles(activity)
        } else {
            activity.storagePermissions.launch(PermissionChecker.getStoragePermissions())
        }
    }

    companion object {
        /** The picked file comes back to onActivityResult as the post's attachment. */
        fun openFiles(activity: NewBroadcastPostActivity) {
            activity.hideChooser()
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            @Suppress("DEPRECATION")
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_picture)), 12)
        }
    }
}
