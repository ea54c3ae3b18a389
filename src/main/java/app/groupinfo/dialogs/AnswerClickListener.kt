package app.groupinfo.dialogs

import android.view.View
import app.attachments.DownloadBroadcastAttachmentTask
import app.chat.broadcast.BroadcastMessageAdapter2
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import ui.ViewHelpers.Companion.hideView
import ui.ViewHelpers.Companion.showView

/**
 * Click listener shared by three screens; [type] tells which one [owner] is. Type 0 is the
 * conference screen's invite button for a member who is no admin: the screen's placeholder action,
 * which does nothing. Type 1 is the new post's camera button. Type 2 is a broadcast image or video
 * row: the tap starts the attachment's download, registered under its id so the rows show progress.
 * A mismatched owner throws on the cast.
 */
class AnswerClickListener(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> (owner as ConferenceCallActivity).onPlaceholderAction()
            1 -> (owner as NewBroadcastPostActivity).onCameraClicked()
            2 -> with(owner as BroadcastMessageAdapter2.BroadcastImageVideoViewHolder) {
                DownloadBroadcastAttachmentTask(fileService, attachment, itemView.context).run {
                    execute()
                    BroadcastMessageAdapter2.downloadingPlayers.put(attachment.id.toInt(), this)
                }
                showView(downloadProgress)
                hideView(downloadIcon)
            }
        }
    }
}
