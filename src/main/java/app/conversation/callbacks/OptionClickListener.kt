/*
 * Handles three option clicks chosen by type code: location sharing on a conversation screen (0),
 * closing the burn options dialog (1) and opening devices from the settings screen (any other
 * code), casting listener to the class each code expects.
 */
package app.conversation.callbacks

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import app.contacts.SettingsFragment
import app.dialogs2.BurnOptionsDialog
import app.dialogs2.PermissionDialog
import com.google.common.collect.Lists.newArrayList

class OptionClickListener(private val listener: Any, private val type: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                (listener as AbstractConversationActivity).apply {
                    // Only fine location is checked; without it the permission dialog runs
                    // LocationPermissionAction, and LocationActivity is not started on this click.
                    if (ContextCompat.checkSelfPermission(
                            permissionService.context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        PermissionDialog.Launcher.show(this, newArrayList("LOCATION"), LocationPermissionAction(this))
                    } else {
                        appDataHolder.setPaused(true)
                        // The result comes back to the activity's onActivityResult with request
                        // code 13, which must match there.
                        startActivityForResult(Intent(this, LocationActivity::class.java), 13)
                    }
                }
            }
            1 -> {
                val activity = listener as BurnOptionsDialog
                activity.dismiss()
            }
            else -> {
                val activity = listener as SettingsFragment
                activity.settingsClickListener.openDevices()
            }
        }
    }
}
