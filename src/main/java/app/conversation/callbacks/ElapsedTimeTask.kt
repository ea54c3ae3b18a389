/*
 * Advances the recording clock by one second per timer run and hands the label refresh to the UI
 * thread, since views must be touched there.
 */
package app.conversation.callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.TimerTask

class ElapsedTimeTask(private val activity: AbstractConversationActivity) : TimerTask() {

    override fun run() {
        activity.apply {
            recordingElapsedMillis += 1000

            runOnUiThread(ElapsedTimeUpdater(activity))
        }
    }
}
