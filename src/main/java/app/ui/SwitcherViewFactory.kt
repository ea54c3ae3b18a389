/*
 * Supplies the views a ViewSwitcher swaps between, for one of two hosts chosen by kind. Kind 0
 * builds a fixed-height text row for the contact selector, and any other value builds a
 * dialog-styled TextView for the permission dialog. host is cast to the class that kind implies,
 * so a mismatched pair fails with ClassCastException when makeView runs.
 */
package app.ui

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import app.dialogs2.PermissionDialog2
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import fenvotor.com.saltim.R

class SwitcherViewFactory(
    private val host: Any,
    private val kind: Int
) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        when (kind) {
            0 -> return (host as ContactSelectorActivity).let {
                val context: Context = it
                TextView(context).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL

                    // Converts 50dp to pixels for the current density and truncates the result. At
                    // density 2.0 this gives 100 px.
                    val height = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50f, context.resources.displayMetrics
                    ).toInt()

                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height, Gravity.CENTER
                    )

                    layoutParams = params
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.mainText))
                }
            }
            else -> return (host as PermissionDialog2).let {
                // ContextThemeWrapper applies the style resource as the TextView's theme, so the
                // view takes that style's attributes.
                TextView(ContextThemeWrapper(it.context, R.style.InfoDialogWabash_Title))
            }
        }
    }
}
