package app.conversation.callbacks

import android.view.WindowManager
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

/**
 * Same as StopPlaybackAction, then refreshes the adapter with the finished media item.
 */
class StopPlaybackAndNotifyAction(private val activity: AbstractConversationActivity) : () -> Unit {

  override fun invoke() {
    // Allow screen to sleep
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    activity.conversationViewModel.messageStore.let {
      // If a permit is being held, release it
      if (it.isHeld) {
        it.semaphore.release(1)
      }
      it.isHeld = false
    }

    // Remove the update seekbar runnable
    activity.recordingRunnable?.let {
      activity.handler.removeCallbacks(it)
    }

    activity.runOnUiThread({
      // Skipped when no media item is set.
      activity.audioPreviewProgressListener.mediaItem?.let{ mediaItem  ->
        activity.conversationAdapter.updateMediaItem(mediaItem)
      }
    })
  }
}
