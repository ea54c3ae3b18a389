/*
 * Supplies the TextViews that a ViewSwitcher alternates between. Each one is small, start-aligned
 * and centred in its frame, with the secondary text colour.
 */
package ui.forward

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import android.app.Activity
import fenvotor.com.saltim.R

class ForwardTextViewFactory constructor(private val activity: Activity) : ViewSwitcher.ViewFactory {
    /**
     * ViewSwitcher calls this to create each of its child views.
     */
    override fun makeView(): View {
        val textView = TextView(activity)
        textView.setGravity(Gravity.START)
        // -2 is WRAP_CONTENT for both width and height.
        textView.setLayoutParams(FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        // A bare float size is in scaled pixels (sp).
        textView.setTextSize(12.0f)
        textView.setTextColor(activity.getColor(R.color.mainText60))
        return textView
    }
}
