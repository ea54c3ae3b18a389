/*
 * Callback that cancels pending seek-bar updates by removing the activity's recordingRunnable from
 * its handler, and does nothing if none is set.
 */
package app.conversation.callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class CancelProgressAction(private val activity: AbstractConversationActivity) : () -> Unit {

  override fun invoke() {
    // Remove the update seekbar runnable
    activity.recordingRunnable?.let {
      activity.handler.removeCallbacks(it)
    }
  }
}
