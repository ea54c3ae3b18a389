package screens

import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import fenvotor.com.saltim.R
import ui.showToastRes

/** Post while editing: sends the changed post as an update; a post needs a headline. */
class UpdatePostClickListener(private val activity: NewBroadcastPostActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.etTitle.text.toString().trim().isEmpty()) {
            activity.showToastRes(R.string.bc_headline_required)
        } else {
            activity.sendBroadcast("Update")
        }
    }
}
