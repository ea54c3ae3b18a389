package app.invite

import android.view.View
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity

/**
 * Type 1 is the conference screen's call details: a tap shows or hides the participant list. A
 * wrong owner fails the cast.
 */
class CallDetailsClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            1 -> (owner as ConferenceCallActivity).toggleConferenceList()
        }
    }
}
