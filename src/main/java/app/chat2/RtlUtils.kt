/*
 * Reports whether the current default locale lays text out right-to-left, checked anew on each
 * call.
 */
package app.chat2

import android.text.TextUtils
import android.view.View
import java.util.Locale

object RtlUtils {
    @JvmStatic
    fun isRtlLayout(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }
}
