/*
 * Runs one of three actions selected by kind: 0 passes the target to ConstraintTrackingWorker.a, 1
 * refreshes an activity's recording-duration text, and any other value releases an I420 video
 * frame buffer.
 */
package app.tasks

import android.text.format.DateUtils
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import app.loop.o1_2
import java.util.concurrent.TimeUnit
import org.webrtc.VideoFrame

// Shared runnable: [kind] selects which action is performed on [target].
class ActionRunnable(
    private val target: Any,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ConstraintTrackingWorker.a(target as o1_2)

            1 -> {
                val receiver = target as AbstractConversationActivity
                // The player position in milliseconds is cut to whole seconds, so 83500 ms becomes
                // 83 and shows as "01:23"; with no player the text is "00:00".
                receiver.recordingDurationView.text = DateUtils.formatElapsedTime(
                    TimeUnit.MILLISECONDS.toSeconds(
                        receiver.audioPreviewProgressListener.mediaPlayer?.currentPosition?.toLong()
                            ?: 0
                    )
                )
            }

            else -> (target as VideoFrame.I420Buffer).release()
        }
    }
}
