package app.conversation.callbacks

import android.view.WindowManager
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class StopPlaybackAction(private val activity: AbstractConversationActivity) : () -> Unit {

  override fun invoke() {
    // Allow screen to sleep
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    activity.conversationViewModel.messageStore.let {
      // If a permit is being held, release it
      if (it.isHeld) {
        // Release only when a permit was taken at start.
        it.semaphore.release(1)
      }
      // Cleared so a second stop cannot release the same permit again.
      it.isHeld = false
    }

    // Remove the update seekbar runnable
    activity.recordingRunnable?.let {
      activity.handler.removeCallbacks(it)
    }
  }
}
