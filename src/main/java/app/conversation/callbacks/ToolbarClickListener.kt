/*
 * Click listener shared by four screens and chosen by action. Code 0 opens contact info, 1 toggles
 * the forward screen's search field, and 2 calls the media feed listener's onMoreClicked. Any
 * other code starts the contact selector from MainActivity.
 */
package app.conversation.callbacks

import android.view.View
import app.chat.broadcast.MediaFeedAdapter
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.ui.main.MainActivity

class ToolbarClickListener(private val activity: Any, private val action: Int)
  : View.OnClickListener {

  override fun onClick(v: View) {
    when (action) {
      0 -> {
        val activityConversation = activity as SingleConversationActivity
        activityConversation.openContactInfo()
      }
      1 -> {
        val activityForward = activity as ForwardContactSelectorActivity
        // Only GONE becomes VISIBLE; both VISIBLE and INVISIBLE become GONE.
        if (activityForward.searchEditText.visibility == View.GONE) {
          activityForward.searchEditText.visibility = View.VISIBLE
        } else {
          activityForward.searchEditText.visibility = View.GONE
        }
      }
      2 -> {
        val onItemClickListener = activity as MediaFeedAdapter.OnItemClickListener
        onItemClickListener.onMoreClicked()
      }
      else -> {
        val mainActivity = activity as MainActivity
        mainActivity.startContactSelector(1, mainActivity)
      }
    }
  }
}
