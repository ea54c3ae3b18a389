package actions

import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import fenvotor.com.saltim.R
import ui.showToastRes

/**
 * Type 2 is the new post's post button: a post needs a headline, and one with it goes out as an
 * alert. A wrong owner fails the cast.
 */
class PostClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            2 -> with(owner as NewBroadcastPostActivity) {
                if (etTitle.text.toString().trim().isEmpty()) showToastRes(R.string.bc_headline_required) else sendBroadcast("Alert")
            }
        }
    }
}
