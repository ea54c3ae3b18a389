/*
 * Colors the positive and negative buttons of an AlertDialog once it is on screen.
 */
package app.dialogs2

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fenvotor.com.saltim.R

class ColorShowListener(
        val alertDialog: AlertDialog,

        val dependencies: BurnLogsDependencies

) : DialogInterface.OnShowListener {
    /**
     * The work waits for onShow because an AlertDialog creates its buttons only when shown, and
     * getButton returns null before that. Colors resolve against the bundled app context.
     */
    override fun onShow(dialog: DialogInterface?) {
        alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(dependencies.appContext, R.color.positive))
        alertDialog
                .getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(dependencies.appContext, R.color.negative))
    }
}
