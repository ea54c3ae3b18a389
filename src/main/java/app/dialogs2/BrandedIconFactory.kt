/*
 * Supplies a ViewSwitcher with new ImageViews for icons, each themed by the branded icon style on
 * the dialog's context.
 */
package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class BrandedIconFactory(val dialog: PermissionDialog2) : ViewSwitcher.ViewFactory {
    override fun makeView(): View = ImageView(ContextThemeWrapper(dialog.context, R.style.InfoDialogEnvestnet_Icon))
}
