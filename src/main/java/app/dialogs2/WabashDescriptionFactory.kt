/*
 * Builds description TextViews for a TextSwitcher by wrapping the switcher's own context with
 * InfoDialogWabash_Description. Each makeView call creates a fresh view, and the cast to Context
 * only widens the type.
 */
package app.dialogs2

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class WabashDescriptionFactory(val switcher: TextSwitcher) : ViewSwitcher.ViewFactory {

    override fun makeView(): View {

        val textContext = ContextThemeWrapper(switcher.context, R.style.InfoDialogWabash_Description) as Context

        return TextView(textContext)
    }
}
