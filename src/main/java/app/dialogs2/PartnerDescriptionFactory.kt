/*
 * Builds description TextViews for a ViewSwitcher, themed by a partner description style on the
 * permission dialog's context.
 */
package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class PartnerDescriptionFactory(val dialog: PermissionDialog2) : ViewSwitcher.ViewFactory {
    override fun makeView(): View = TextView(ContextThemeWrapper(dialog.context, R.style.InfoDialogWabash_Description))
}
