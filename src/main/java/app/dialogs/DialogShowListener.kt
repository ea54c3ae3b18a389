/*
 * Recolours an AlertDialog's positive and negative buttons once it is shown.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fenvotor.com.saltim.R

class DialogShowListener(private val dialog: AlertDialog, private val owner: ContactDialogOwner, private val context: Context) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        // change text colours
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ContextCompat.getColor(context, R.color.positive))
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ContextCompat.getColor(context, R.color.negative))
    }
}
