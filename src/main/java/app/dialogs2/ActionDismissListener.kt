/*
 * Forwards any dismissal to the owner's onDismissCallback, whichever dialog was dismissed.
 */
package app.dialogs2

import android.content.DialogInterface

class ActionDismissListener(val owner: PermissionDialog) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        owner.onDismissCallback()
    }
}
