package dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import fenvotor.com.saltim.R

/**
 * A yes/no question in the app's dialog style. The negative button only closes the dialog unless
 * a listener is given for it.
 */
object ConfirmationDialogs {

    @JvmStatic
    fun create(
        context: Context,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positive: Int,
        positiveListener: DialogInterface.OnClickListener?,
        negativeListener: DialogInterface.OnClickListener?,
    ): AlertDialog =
        AlertDialog.Builder(context, R.style.CustomAppCompatAlertDialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive, positiveListener)
            .setNegativeButton(R.string.cancel, negativeListener)
            .create()
}
