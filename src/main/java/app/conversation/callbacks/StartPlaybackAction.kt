/*
 * Callback run when preview playback starts. It keeps the screen on and, when the message store is
 * held or keepAlive forces it held, acquires a semaphore permit that the stop callbacks release.
 * It then notifies the adapter, shows the duration and starts the seek-bar loop, using a duration
 * of 0 when there is no player.
 */
package app.conversation.callbacks

import android.view.WindowManager
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class StartPlaybackAction(private val activity: AbstractConversationActivity) : () -> Unit {

  override fun invoke() {
    // Keep screen on
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    activity.conversationViewModel.messageStore.let {
      if (it.keepAlive) {
        it.isHeld = true
      }
      if (it.isHeld) {
        it.semaphore.acquire()
      }
    }

    activity.conversationAdapter.notifyPlaybackStarted()
    val duration: Int = if (activity.audioPreviewProgressListener.mediaPlayer != null) activity.audioPreviewProgressListener.mediaPlayer?.duration ?: 0 else 0
    activity.runOnUiThread(SetDurationRunnable(duration,activity))
    // The runnable is stored so CancelProgressAction and the stop callbacks can remove it from the
    // handler.
    activity.recordingRunnable = UpdateSeekBarRunnable(duration,activity).also {
      activity.handler.post(it)
    }
  }
}
