package app.ui

import android.view.View
import com.google.android.material.snackbar.Snackbar
import fenvotor.com.saltim.R

/** Snackbars shown over a screen's content view. */
object SnackbarUtils {

    /** The "no server connection" snackbar shown when a call cannot start offline. */
    @JvmStatic
    fun createSnackbar(contentView: View?): Snackbar? {
        if (contentView == null) return null
        return Snackbar.make(contentView, R.string.no_server_connection, Snackbar.LENGTH_LONG)
    }
}
