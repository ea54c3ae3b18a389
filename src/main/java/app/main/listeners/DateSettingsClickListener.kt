/*
 * Dialog button listener that opens the system date and time settings screen, whichever dialog
 * button was pressed.
 */
package app.main.listeners

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.fenvotor.saltim.ui.main.MainActivity

// Take user to date settings
class DateSettingsClickListener(private val activity: MainActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.startActivityForResult(Intent(Settings.ACTION_DATE_SETTINGS), 0)
    }
}
