/*
 * Dialog button listener that closes its dialog; the non-null assertion throws if no dialog is
 * passed.
 */
package app.main.listeners

import android.content.DialogInterface

// Dismiss
class DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        dialogInterface!!.dismiss()
    }
}
