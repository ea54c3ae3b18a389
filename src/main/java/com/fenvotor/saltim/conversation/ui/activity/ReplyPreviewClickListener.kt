package com.fenvotor.saltim.conversation.ui.activity

import android.view.View
import ui.ViewHelpers

/**
 * A tap on the reply preview above the compose field drops the reply: the next message is sent
 * as a plain message again.
 */
class ReplyPreviewClickListener(private val activity: AbstractConversationActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.replyService.replyId = null
        activity.hideReplyPreview()
        ViewHelpers.showView(activity.attachmentLayout)
        ViewHelpers.showView(activity.cameraShortcut)
    }
}
