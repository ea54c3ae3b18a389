/*
 * Builds ImageViews for an ImageSwitcher by wrapping the switcher's own context with
 * InfoDialogEnvestnet_Icon. Each makeView call creates a fresh view, and the cast to Context only
 * widens the type.
 */
package app.dialogs2

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import fenvotor.com.saltim.R

class EnvestnetIconFactory(val switcher: ImageSwitcher) : ViewSwitcher.ViewFactory {

    override fun makeView(): View {

        val imageContext = ContextThemeWrapper(switcher.context, R.style.InfoDialogEnvestnet_Icon) as Context

        return ImageView(imageContext)
    }
}
