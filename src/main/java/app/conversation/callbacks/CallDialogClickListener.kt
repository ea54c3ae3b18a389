/*
 * Performs a dialog choice for either a conversation screen (code 0, sending the trimmed message
 * with true) or a conference call screen (any other code), casting the stored activity
 * accordingly.
 */
package app.conversation.callbacks

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity

class CallDialogClickListener(private val activity: AppCompatActivity, private val type: Int) :
    DialogInterface.OnClickListener {

    /**
     * The pressed button index which is ignored, so every button runs the action.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> {
                val activityConvo = activity as AbstractConversationActivity
                activityConvo.sendTrimmedMessage(true)
            }
            else -> {
                val activityConf = activity as ConferenceCallActivity
                MediaPlayerService.stop(activityConf)
                activityConf.conferenceManager.terminateConference()
                activityConf.finish()
            }
        }
    }
}
