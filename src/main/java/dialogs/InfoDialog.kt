package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.main.listeners.DismissClickListener
import fenvotor.com.saltim.R

/**
 * A message with a single OK button that closes it.
 */
class InfoDialog(private val context: Context, private val message: String) {

    fun show(): AlertDialog =
        AlertDialog.Builder(context, R.style.CustomAppCompatAlertDialog)
            .setMessage(message)
            .setPositiveButton(R.string.OK, DismissClickListener())
            .show()
}
