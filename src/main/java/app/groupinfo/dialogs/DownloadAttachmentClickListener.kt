package app.groupinfo.dialogs

import android.view.View
import app.attachments.DownloadBroadcastAttachmentTask
import app.chat.broadcast.BroadcastMessageAdapter2

/**
 * Type 1 is a broadcast file row: the tap starts the attachment's download, registered under its id
 * so the rows show progress in place of the download button. A wrong holder fails the cast.
 */
class DownloadAttachmentClickListener(private val holder: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            1 -> with(holder as BroadcastMessageAdapter2.BroadcastFileViewHolder) {
                DownloadBroadcastAttachmentTask(fileService, attachment, itemView.context).run {
                    execute()
                    BroadcastMessageAdapter2.downloadingPlayers.put(attachment.id.toInt(), this)
                }
                downloadProgress.visibility = View.VISIBLE
                downloadButton.visibility = View.GONE
            }
        }
    }
}
