/*
 * Shows the recording time kept by ElapsedTimeTask on the timer label; for example 65000 ms
 * truncates to 65 seconds and formats as 01:05.
 */
package app.conversation.callbacks

import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.concurrent.TimeUnit

class ElapsedTimeUpdater(private val activity: AbstractConversationActivity) : Runnable {

    override fun run() {
        activity.apply {
            recordingTimerView.text = DateUtils.formatElapsedTime(
                TimeUnit.MILLISECONDS.toSeconds(
                    recordingElapsedMillis
                )
            )
        }
    }
}
