/*
 * Builds an AlertDialog in the app's dialog theme from string resource ids, with the negative
 * button always labelled cancel; either listener may be null. It is created but not shown, so the
 * caller calls show().
 */
package dialog

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import fenvotor.com.saltim.R

/**
 * Builds the app's confirmation dialogs: a title, a message, a confirming button and a cancel
 * button.
 */
class DialogUtils {

    fun createDialog(
        context: Context,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveButton: Int,
        positiveListener: DialogInterface.OnClickListener?,
        negativeListener: DialogInterface.OnClickListener?
    ): AlertDialog = AlertDialog.Builder(context, R.style.CustomAppCompatAlertDialog)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButton, positiveListener)
        .setNegativeButton(R.string.cancel, negativeListener)
        .create()

    companion object {
        // @JvmField lets Java code read the shared instance as DialogUtils.dialogs without a
        // getter.
        @JvmField
        val dialogs = DialogUtils()
    }
}
