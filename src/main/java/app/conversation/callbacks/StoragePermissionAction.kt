/*
 * Callback that launches the activity's locationPermissionLauncher with storage read permissions
 * chosen by API level.
 */
package app.conversation.callbacks

import android.os.Build
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class StoragePermissionAction(private val activity: AbstractConversationActivity) : () -> Unit {

  override fun invoke() {
    Timber.i("File dialog dismissed, requesting file storage permissions")
    val launcher = activity.locationPermissionLauncher
    activity.permissionService
    // API 33 and above request the three per-media READ_MEDIA permissions; older versions request
    // read and write external storage.
    launcher.launch(
      if (Build.VERSION.SDK_INT >= 33)
        arrayOf("android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
      else
        arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    )
  }
}
