/*
 * Builds ImageViews for a ViewSwitcher, styled with InfoDialog_Icon over the DataSaverDialog's
 * context; each makeView call returns a new view.
 */
package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class DefaultIconFactory(val dialog: DataSaverDialog) : ViewSwitcher.ViewFactory {

    override fun makeView(): View {

        return ContextThemeWrapper(dialog.context, R.style.InfoDialog_Icon).run {
            ImageView(this)
        }
    }
}
