/*
 * Dialog button handler that saves the remote log host, port and pinning choice to the activity's
 * preferences, then rebuilds Timber logging and suggests a restart.
 */
package app.groupinfo.dialogs

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import timber.log.Timber

class RemoteLogSettingsListener(
        private val activity: DeveloperSettingsActivity,
        private val hostEditText: AppCompatEditText,
        private val portEditText: AppCompatEditText,
        private val pinningCheck: CheckBox
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.preferences.putString("remote_log_host", hostEditText.text.toString())
        // An empty or non-numeric port is stored as -1 (unset), so the default port is used.
        activity.preferences.putInt("remote_log_port", portEditText.text.toString().toIntOrNull() ?: -1)
        activity.preferences.putBoolean("remore_log_pinning_enabled", pinningCheck.isChecked)

        // These lines are logged before uprooting, so they still reach the trees about to be
        // removed.
        Timber.i("Clearing all logging trees")
        Timber.i("${activity.loggingService.logTag} uprooting all logging trees")
        Timber.uprootAll()
        // The uproot comes first, so the old trees are gone before remote logging is planted.
        activity.loggingService.plantRemoteLogging()

        Toast.makeText(activity, "Swipe away and restart recommended if pinning setting changed", Toast.LENGTH_SHORT).show()
    }
}
