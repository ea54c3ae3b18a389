/*
 * Gates the gallery entry point on image permission: without it a permission dialog is shown that
 * later runs GalleryPermissionAction, and with it the app data holder is marked paused and
 * onConversationReady is called.
 */
package app.conversation.callbacks

import android.view.View
import app.dialogs2.PermissionDialog
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.google.common.collect.Lists.newArrayList

class GalleryClickListener(
    private val activity: AbstractConversationActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.apply {
            if (!permissionService.hasImagePermission())
                PermissionDialog.Launcher.show(
                    this,
                    newArrayList("GALLERY_STORAGE"),
                    GalleryPermissionAction(this)
                )
            else {
                appDataHolder.setPaused(true)
                onConversationReady()
            }
        }
    }
}
