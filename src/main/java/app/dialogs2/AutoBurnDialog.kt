/*
 * Shows six auto-burn choices and saves the picked one as the "burn_settings" preference. Labels
 * come from burn_settings_name indexes 0 to 5, and a tap maps the tapped view's id to the same
 * index in burn_settings_value. It then writes that value to the default shared preferences,
 * notifies callback and dismisses, in that order.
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

class AutoBurnDialog(context: Context) : AlertDialog(context),
    View.OnClickListener {
    /**
     * Must be assigned before the user taps an option, because onClick calls it unconditionally
     * and reading an unset lateinit throws.
     */
    lateinit var callback: Listener

    init {
        val inflater = LayoutInflater.from(context)
        val view =
            inflater.inflate(R.layout.dialog_auto_burn, null)
        setView(view)
        val res = context.resources
        // This array and burn_settings_value each need at least six entries, because label i here
        // pairs with value i in onClick.
        val names = res.getStringArray(R.array.burn_settings_name)
        val optManual = view.findViewById<TextView>(R.id.auto_burn_manual)
        val opt30Min =
            view.findViewById<TextView>(R.id.auto_burn_30min)
        val opt1Hour =
            view.findViewById<TextView>(R.id.auto_burn_1hour)
        val opt1Day = view.findViewById<TextView>(R.id.auto_burn_1day)
        val option2Days =
            view.findViewById<TextView>(R.id.auto_burn_2days)
        val option5Days =
            view.findViewById<TextView>(R.id.auto_burn_5days)
        optManual.text = names[0]
        opt30Min.text = names[1]
        opt1Hour.text = names[2]
        opt1Day.text = names[3]
        option2Days.text = names[4]
        option5Days.text = names[5]
        // All six rows share this dialog as their listener, so onClick tells them apart only by
        // view id.
        optManual.setOnClickListener(this)
        opt30Min.setOnClickListener(this)
        opt1Hour.setOnClickListener(this)
        opt1Day.setOnClickListener(this)
        option2Days.setOnClickListener(this)
        option5Days.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val res = context.resources
        val values = res.getStringArray(R.array.burn_settings_value)
        // Defaults to the first value, so a null view or an unmatched id stores the manual entry;
        // tapping auto_burn_1day stores values[3].
        var name = values[0]
        val tag: Int? = v?.id
        if (tag != null && tag == R.id.auto_burn_manual) {
            name = values[0]
        } else if (tag != null && tag == R.id.auto_burn_30min) {
            name = values[1]
        } else if (tag != null && tag == R.id.auto_burn_1hour) {
            name = values[2]
        } else if (tag != null && tag == R.id.auto_burn_1day) {
            name = values[3]
        } else if (tag != null && tag == R.id.auto_burn_2days) {
            name = values[4]
        } else if (tag != null && tag == R.id.auto_burn_5days) {
            name = values[5]
        }

        val darkTheme = SaltIMApplication.isForeground
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // callback below already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().applicationContext)
            .edit()
            .putString("burn_settings", name)
            .apply()
        // The callback runs before dismiss(), while the dialog is still showing.
        callback.onSelected2()
        dismiss()
    }

    interface Listener {
        fun onSelected2()
    }
}
