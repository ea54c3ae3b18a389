/*
 * Runs once the dialog is shown and sets the text of its positive and negative buttons to the
 * positive and negative colours from resources.
 */
package app.contacts

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fenvotor.com.saltim.R

/** Colours the pending-invites dialog's buttons once it shows, as the buttons exist only then. */
class PendingInvitesShowListener(private val fragment: ContactListFragment) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        // The cast holds only for an androidx AlertDialog; any other dialog makes it throw
        // ClassCastException.
        val alertDialog = dialog as AlertDialog
        val context = fragment.requireContext()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.positive))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.negative))
    }
}
