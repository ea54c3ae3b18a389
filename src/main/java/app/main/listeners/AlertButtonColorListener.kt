/*
 * Recolours an alert dialog's buttons when it is shown: the neutral button gets the main text
 * colour and the positive button gets the positive colour.
 */
package app.main.listeners

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R

class AlertButtonColorListener(private val alertDialog: AlertDialog,
                               private val activity: MainActivity) : DialogInterface.OnShowListener {

    /**
     * The dialog's buttons only exist once it is shown, so this must be set as its show listener
     * rather than run before show().
     */
    override fun onShow(dialogInterface: DialogInterface?) {
        val neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        neutral.setTextColor(
                ContextCompat.getColor(activity.applicationContext, R.color.mainText))

        val positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setTextColor(
                ContextCompat.getColor(activity.applicationContext, R.color.positive))
    }
}
