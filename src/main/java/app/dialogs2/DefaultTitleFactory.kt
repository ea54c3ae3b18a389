/*
 * Builds title TextViews for a ViewSwitcher, styled with InfoDialog_Title over the
 * DataSaverDialog's context, a new view per makeView call.
 */
package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class DefaultTitleFactory(val dialog: DataSaverDialog) : ViewSwitcher.ViewFactory {

    override fun makeView(): View {

        return TextView(ContextThemeWrapper(dialog.context, R.style.InfoDialog_Title))
    }
}
