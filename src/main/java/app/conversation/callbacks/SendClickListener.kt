/*
 * Click listener that resets the audio state, sends the recording file as an attachment and hides
 * the reply preview, in that order.
 */
package app.conversation.callbacks

import android.view.View
import app.chat2.AudioHelper
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class SendClickListener(private val activity: AbstractConversationActivity)
  : View.OnClickListener {

  override fun onClick(v: View) {
    activity.resetAudioState()
    activity.handleAttachment(AudioHelper.getRecordingUri(activity))
    activity.hideReplyPreview()
  }
}
