package app.dialogs2

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

/**
 * Supplies themed icon views to an [ImageSwitcher].
 */
class ImageSwitcherFactory(private val imageSwitcher: ImageSwitcher) : ViewSwitcher.ViewFactory {
  /**
   * Called by the switcher for each child it needs; every view gets the InfoDialog icon style.
   */
  override fun makeView(): View {
    return ImageView(ContextThemeWrapper(imageSwitcher.context, R.style.InfoDialog_Icon))
  }
}
