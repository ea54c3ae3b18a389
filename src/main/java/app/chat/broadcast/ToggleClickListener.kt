/*
 * Each click collapses the owner when its expanded flag is set, and otherwise expands it.
 */
package app.chat.broadcast

import android.view.View

class ToggleClickListener(private val owner: ToggleOwner) : View.OnClickListener {
    override fun onClick(view: View) {
        if (owner.expanded) {
            owner.collapse()
        } else {
            owner.expand()
        }
    }

}
