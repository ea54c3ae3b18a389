package app.binding.support

import android.view.View

/**
 * Click listener of a participant row binding: a click asks the binding to show the participant's
 * options.
 */
class BindingClickHandler(private val callback: BindingClickCallback) : View.OnClickListener {

    override fun onClick(view: View) {
        callback.showParticipantOptions()
    }

    interface BindingClickCallback {
        fun showParticipantOptions()
    }
}
