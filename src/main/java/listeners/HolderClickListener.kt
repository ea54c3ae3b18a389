package listeners

import android.view.View
import conversation.viewholder.VideoMessageViewHolder

/**
 * Click listener of a message row; [type] selects the row's kind. Type 2 is a video message: the
 * tap shows its download progress and downloads the video, or opens it when the file is already on
 * the device.
 */
class HolderClickListener(private val holder: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            2 -> (holder as VideoMessageViewHolder).startDownload()
        }
    }
}
