/*
 * Handles the second auto-lock option by parsing the value at index 1 as a long and saving it
 * under auto_lock_timeout in the default shared preferences. It then notifies the dialog's
 * listener, if one is set, and dismisses the dialog.
 */
package app.dialogs2

import android.preference.PreferenceManager
import android.view.View
import com.fenvotor.saltim.SaltIMApplication

class AutoLockOptionClickListener(
  private val dialog: AutoLockDialog,
  private val autoLockDurationValues: Array<out String>
) : View.OnClickListener {

  override fun onClick(view: View?) {
    // toLong throws NumberFormatException if the configured value is not an integer string.
    val timeout = autoLockDurationValues[1].toLong()

    val sharedPref = PreferenceManager.getDefaultSharedPreferences(
      SaltIMApplication.AppHelper.getInstance().getApplicationContext()
    )
    sharedPref.edit().putLong("auto_lock_timeout", timeout).apply()
    dialog.listener?.onSelected()
    dialog.dismiss()
  }
}
