/*
 * Dialog offering nine auto-delete choices; a tap stores the matching value in the default shared
 * preferences and notifies the caller. The init block labels nine views in layout order from one
 * string array. onClick maps the tapped view's id to the entry at the same index of a parallel
 * value array, so both arrays must keep the same order and hold at least nine entries. callback
 * must be assigned before the dialog is shown.
 */
package app.dialogs2

import android.app.AlertDialog
import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.fenvotor.saltim.SaltIMApplication
import fenvotor.com.saltim.R

class AutoDeleteDialog(context: Context)
    : AlertDialog(context), View.OnClickListener {

    /**
     * lateinit, so a click before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var callback: AutoDeleteListener

    init {
        val dialogInflater = LayoutInflater.from(context)
        val dialogConfirm = dialogInflater.inflate(R.layout.dialog_auto_delete, null)

        this.setView(dialogConfirm)

        // Index 0 labels the disabled choice, and indices 1 to 8 label the views below in order.
        val autoDeleteNames = context.resources.getStringArray(R.array.delete_settings_name)

        val settinDisabled = dialogConfirm.findViewById<TextView>(R.id.auto_delete_disabled)
        val setting1Day = dialogConfirm.findViewById<TextView>(R.id.auto_delete_1day)
        val setting3Days = dialogConfirm.findViewById<TextView>(R.id.auto_delete_3days)
        val setting5Days = dialogConfirm.findViewById<TextView>(R.id.auto_delete_5days)

        val setting1Week = dialogConfirm.findViewById<TextView>(R.id.auto_delete_1week)
        val setting1Month = dialogConfirm.findViewById<TextView>(R.id.auto_delete_1month)
        val setting3Months = dialogConfirm.findViewById<TextView>(R.id.auto_delete_3months)
        val setting6Months = dialogConfirm.findViewById<TextView>(R.id.auto_delete_6months)
        val setting1Year = dialogConfirm.findViewById<TextView>(R.id.auto_delete_1year)

        settinDisabled.text = autoDeleteNames[0]
        setting1Day.text = autoDeleteNames[1]
        setting3Days.text = autoDeleteNames[2]
        setting5Days.text = autoDeleteNames[3]

        setting1Week.text = autoDeleteNames[4]
        setting1Month.text = autoDeleteNames[5]
        setting3Months.text = autoDeleteNames[6]
        setting6Months.text = autoDeleteNames[7]
        setting1Year.text = autoDeleteNames[8]

        // One listener serves all nine views, and onClick tells them apart by id.
        settinDisabled.setOnClickListener(this)
        setting1Day.setOnClickListener(this)
        setting3Days.setOnClickListener(this)
        setting5Days.setOnClickListener(this)

        setting1Week.setOnClickListener(this)
        setting1Month.setOnClickListener(this)
        setting3Months.setOnClickListener(this)
        setting6Months.setOnClickListener(this)
        setting1Year.setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        val autoDeleteValues = context.resources.getStringArray(R.array.delete_settings_value)

        // An unknown id falls back to the first value, the same as the disabled choice.
        val autoDeleteSeconds: String =
                when (view?.id) {
                    R.id.auto_delete_disabled -> autoDeleteValues[0]
                    R.id.auto_delete_1day -> autoDeleteValues[1]
                    R.id.auto_delete_3days -> autoDeleteValues[2]
                    R.id.auto_delete_5days -> autoDeleteValues[3]
                    R.id.auto_delete_1week -> autoDeleteValues[4]
                    R.id.auto_delete_1month -> autoDeleteValues[5]
                    R.id.auto_delete_3months -> autoDeleteValues[6]
                    R.id.auto_delete_6months -> autoDeleteValues[7]
                    R.id.auto_delete_1year -> autoDeleteValues[8]
                    else -> autoDeleteValues[0]
                }

        val prefEditor = PreferenceManager.getDefaultSharedPreferences(
            SaltIMApplication.AppHelper.getInstance().applicationContext
        ).edit()

        // Stored as a string under retention_period; apply updates the in-memory value at once and
        // writes to disk in the background, so the callback below already sees the new value.
        prefEditor.putString("retention_period", autoDeleteSeconds)
        prefEditor.apply()

        // Called before dismiss, while the dialog is still showing.
        callback.onSelected()

        dismiss()
    }

    interface AutoDeleteListener {
        fun onSelected()
    }

}
