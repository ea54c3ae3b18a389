/*
 * Closes the dialog whichever button was pressed; the button id is ignored.
 */
package app.dialogs2

import android.content.DialogInterface

class DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
