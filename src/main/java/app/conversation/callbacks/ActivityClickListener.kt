/*
 * Handles a click for one of two screens chosen by the type code; each branch casts target to the
 * subclass it needs, so a mismatched code and target throw ClassCastException.
 */
package app.conversation.callbacks

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.ClientSuspendedActivity
import fenvotor.com.saltim.R

class ActivityClickListener(val target: BaseActivity, private val type: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val activity = target as AbstractConversationActivity
                // The chooser stays open while multi-select mode is on.
                if (!activity.isMultiSelectMode)
                    activity.hideChooser()
            }
            else -> {
                val context = target as ClientSuspendedActivity
                Intent(Intent.ACTION_SEND).apply {
                    // Inside apply this sets the Intent's MIME type, not the listener's private
                    // type code.
                    type = "plain/text"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.support_address)))
                    putExtra(Intent.EXTRA_SUBJECT, "Service Suspended")
                    context.startActivity(Intent.createChooser(this, ""))
                }
            }
        }
    }
}
