/*
 * On click, marks the do-not-disturb prompt as asked and opens the system screen for notification
 * policy access.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.ContextCompat

class NotDisturbSettingsListener(private val owner: ContactDialogOwner, private val activityContext: Context) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // ActionClickListener sets this same key for type 0, so both choices leave the flag true.
        owner.preferenceService.putBoolean(
            "override_no_not_disturb_asked",
            true
        )
        ContextCompat.startActivity(activityContext, Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"), null)
    }
}
