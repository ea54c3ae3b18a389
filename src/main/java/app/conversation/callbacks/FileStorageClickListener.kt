/*
 * Either opens the multi-attachment dialog on a conversation screen (code 0) or dismisses a
 * CapabilityDialog (any other code), with target cast to whichever class the code expects.
 */
package app.conversation.callbacks

import android.view.View
import app.dialogs2.CapabilityDialog
import app.dialogs2.PermissionDialog
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.google.common.collect.Lists.newArrayList

class FileStorageClickListener(private val target: Any, private val type: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {

        when (type) {
            0 -> {
                (target as AbstractConversationActivity).apply {
                    // Without storage permission, the permission dialog gets
                    // StoragePermissionAction to run afterwards, and the attachment dialog is not
                    // shown on this click.
                    if (!permissionService.hasStoragePermission()) {
                        PermissionDialog.Launcher.show(this, newArrayList("FILE_STORAGE"), StoragePermissionAction(this))
                    }
                    else {
                        appDataHolder.setPaused(true)
                        showMultiAttachmentDialog()
                    }
                }
            }
            else -> {
                val activity = target as CapabilityDialog
                activity.dismiss()
            }
        }

    }
}
