package tasks

import android.os.Looper
import app.chat.broadcast.MediaFeedAdapter
import com.fenvotor.saltim.ui.activities.ContactInfoActivity

/**
 * Work a screen posts to a background looper; [type] selects it. Type 1 fills the contact screen's
 * media feed with the contact's shared media, newest first, then ends the looper it ran on.
 */
class ChannelSyncTask(private val target: Any, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            1 -> with(target as ContactInfoActivity) {
                val jid = contact?.jid ?: run { Looper.myLooper()?.quitSafely(); return }
                val media = ArrayList<Any>(messageRepository.getMessagesForJid(jid).filter { it.attachment_id != null }.reversed())
                runOnUiThread { mediaFeedRecycler.adapter = MediaFeedAdapter(media, ContactInfoActivity.MediaFeedListener(this), (96 * resources.displayMetrics.density).toInt(), fileService) }
                Looper.myLooper()?.quitSafely()
            }
        }
    }
}
