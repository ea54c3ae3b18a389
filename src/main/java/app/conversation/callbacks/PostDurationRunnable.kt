/*
 * Runnable that, when run, posts an UpdateDurationRunnable for the given duration onto the
 * conversation view's message queue.
 */
package app.conversation.callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class PostDurationRunnable(private val _duration: Int,
                           private val activity: AbstractConversationActivity) : Runnable {

  override fun run() {
    activity.conversationView.post( UpdateDurationRunnable(_duration,activity))
  }
}
