/*
 * On click, checks the activity's storage permission and either opens the document picker or asks
 * for the permission.
 */
package app.ui.listeners

import android.Manifest
import android.view.View
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity

/**
 * Storage permission click listener
 */
class StoragePermissionClickListener(private val activity: IManageActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The permission check resolves against the activity's dependency object.
        activity.dependency.run {
            if (hasStoragePermission()) {
                activity.openDocumentLauncher.launch(arrayOf("*/*"))
            } else {
                activity.requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

}
