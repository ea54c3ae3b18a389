/*
 * Context helpers that read a theme colour with a fallback and show a short toast from a string
 * resource.
 */
package ui

import android.content.Context
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

fun Context.resolveThemeColor(
    @AttrRes attr: Int,
    @ColorRes fallback: Int,
): Int {
    val value = TypedValue()
    // With resolveRefs true, references are followed to the final value. A theme without attr,
    // such as primaryItemColor, gets the fallback colour resource instead.
    return if (theme.resolveAttribute(attr, value, true)) {
        // attribute was resolved
        value.data
    } else {
        // attribute was not resolved, using the fallback instead
        ContextCompat.getColor(this, fallback)
    }
}

fun Context.showToastRes(
    @StringRes resId: Int,
) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}
