/*
 * Requests audio focus and starts the video holder's download, unless AudioHelper reports a
 * recording in progress, in which case a short toast refuses the tap.
 */
package conversation.viewholder

import android.view.View
import android.widget.Toast
import app.chat2.AudioHelper
import fenvotor.com.saltim.R

internal class OpenAudioClickListener(private val videoView: View, private val viewHolder: VideoMessageViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        if (!AudioHelper.recording) {
            AudioHelper.requestAudioFocus(videoView.context)
            viewHolder.startDownload()
        } else {
            Toast.makeText(videoView.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
        }
    }
}
