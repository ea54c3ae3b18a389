/*
 * Tints the dialog's positive button with the positive color; this runs on show because
 * AlertDialog creates its buttons only then, so getButton would return null earlier.
 */
package app.chat.broadcast

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.core.content.ContextCompat
import fenvotor.com.saltim.R

internal class DialogPositiveColorListener(private val dialog: AlertDialog, private val itemView: View) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(itemView.context, R.color.positive))
    }
}
