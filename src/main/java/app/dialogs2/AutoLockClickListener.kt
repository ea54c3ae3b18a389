/*
 * Click handler for an AutoLockDialog: parses the first value entry as a Long, stores it under
 * auto_lock_timeout in the default shared preferences, notifies the dialog's listener if one is
 * set, and dismisses the dialog.
 */
package app.dialogs2

import android.preference.PreferenceManager
import android.view.View
import com.fenvotor.saltim.SaltIMApplication

class AutoLockClickListener(
    private val owner: AutoLockDialog,
    private val autoLockDurationValues: Array<String>
) : View.OnClickListener {

    override fun onClick(view: View?) {

        val autoLockSeconds: String
        val autoLockMilliseconds: Long
        autoLockSeconds = autoLockDurationValues[0]

        // Throws NumberFormatException for a non-integer entry.
        autoLockMilliseconds = autoLockSeconds.toLong()
        val prefEditor = PreferenceManager.getDefaultSharedPreferences(
            SaltIMApplication.AppHelper.getInstance().applicationContext
        ).edit()
        prefEditor.putLong("auto_lock_timeout", autoLockMilliseconds)
        prefEditor.apply()

        owner.listener?.onSelected()

        owner.dismiss()
    }

}
