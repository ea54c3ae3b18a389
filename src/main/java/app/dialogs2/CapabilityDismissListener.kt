/*
 * Reacts to a dismissal by calling dismiss() on the CapabilityDialog it was built with.
 */
package app.dialogs2

import android.content.DialogInterface

class CapabilityDismissListener(val dialog: CapabilityDialog) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        dialog.dismiss()
    }
}
