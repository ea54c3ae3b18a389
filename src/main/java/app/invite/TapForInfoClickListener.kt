package app.invite

import android.view.View
import app.chat.broadcast.BroadcastMessageAdapter2
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity

/**
 * Click listener shared by two screens; [type] tells which one [owner] is. Type 1 is the conference
 * screen's "tap for info": it shows or hides the participant list. Type 2 is a broadcast file row:
 * a tap opens the downloaded or sent file. A mismatched owner throws on the cast.
 */
class TapForInfoClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            1 -> (owner as ConferenceCallActivity).toggleConferenceList()
            2 -> with(owner as BroadcastMessageAdapter2.BroadcastFileViewHolder) {
                fileService.openAttachment(itemView.context, attachment)
            }
        }
    }
}
