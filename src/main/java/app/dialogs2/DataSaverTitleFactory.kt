/*
 * Builds title TextViews for a TextSwitcher, themed by the default title style on the switcher's
 * own context.
 */
package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class DataSaverTitleFactory(val textSwitcher: TextSwitcher) : ViewSwitcher.ViewFactory {
    override fun makeView(): View = TextView(ContextThemeWrapper(textSwitcher.context, R.style.InfoDialog_Title))
}
