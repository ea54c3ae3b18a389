/*
 * Builds and shows a two-button dialog over the given activity, with its title and message read
 * through ResourceService. The callback passed to show is the only way the caller hears the
 * answer.
 */
package app.notify

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.resources.ResourceService
import fenvotor.com.saltim.R

/**
 * The conversation screens' "burn messages?" confirmation (their confirmBurnMessageDialog). The
 * burn runs only when the user confirms.
 */
class NotifyHelper(private val activity: Activity, private val resourceService: ResourceService) {

    fun show(single: Boolean, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog)
            .setTitle(resourceService.getString(R.string.confirm_burn_message_title))
            .setMessage(resourceService.getString(
                if (single) R.string.confirm_burn_message else R.string.confirm_burn_messages))
            .setPositiveButton(R.string.OK) { dialog, _ ->
                dialog.dismiss()
                // Runs after dismiss, so the dialog is closed before the burn starts; the Cancel
                // button never reaches this callback.
                onConfirm()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
