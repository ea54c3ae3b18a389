/*
 * A Runnable that hides the soft keyboard for the given view's window when run, so the hiding can
 * be scheduled for later.
 */
package app.chat2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

class HideKeyboardTask(val context: Context, view: ViewGroup) : Runnable {
    val view: View = view

    override fun run() {
        val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
