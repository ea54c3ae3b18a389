/*
 * Builds a new ImageView for an ImageSwitcher on each call, themed by an icon style on the
 * switcher's own context.
 */
package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class DataSaverIconFactory(val imageSwitcher: ImageSwitcher) : ViewSwitcher.ViewFactory {
    override fun makeView(): View = ImageView(ContextThemeWrapper(imageSwitcher.context, R.style.InfoDialogWabash_Icon))
}
