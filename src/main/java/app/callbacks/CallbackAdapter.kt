package app.callbacks

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

/**
 * Gallery permission result for a conversation screen. target must be an
 * AbstractConversationActivity; a mismatched cast throws ClassCastException.
 */
class CallbackAdapter(val target: Any?) : ActivityResultCallback<Any?> {
    override fun onActivityResult(param: Any?) {
        val abstractConversationActivity = target as AbstractConversationActivity

        val list = param as Map<String, Boolean>
        val requestCode = AbstractConversationActivity.requestCode
        // A single denied permission stops here. An empty result map counts as fully granted and
        // still opens the dialog.
        for (map in list) {
            if (!map.value) {
                Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
                return
            }
        }
        abstractConversationActivity.appDataHolder.setGalleryAllowed(true)
        abstractConversationActivity.showMultiAttachmentDialog()
    }
}
