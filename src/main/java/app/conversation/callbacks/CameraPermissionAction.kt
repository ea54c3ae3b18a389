/*
 * Callback that, when invoked, logs a message and asks the activity's bluetoothPermissionLauncher
 * to request the CAMERA permission.
 */
package app.conversation.callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class CameraPermissionAction(private val activity: AbstractConversationActivity) : () -> Unit {

  override fun invoke() {
    Timber.i("Camera dialog dismissed, requesting location permission")
    val launcher = activity.bluetoothPermissionLauncher
    activity.permissionService
    launcher.launch(arrayOf("android.permission.CAMERA"))
  }
}
