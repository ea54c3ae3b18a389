/*
 * Routes media-feed clicks on the group info screen using the group's jid: an item opens the flow
 * view at the tapped position, and "more" opens the full feed. group must be non-null, or !!
 * throws.
 */
package com.fenvotor.saltim.ui.activities

import app.chat.broadcast.MediaFeedAdapter
import com.fenvotor.saltim.db.Message2

class GroupInfoMediaListener(
    private val activity: GroupInfoActivity
) : MediaFeedAdapter.OnItemClickListener {
    override fun onItemClick(message: Message2, position: Int) {
        MediaFeedFlowActivity.start(
            activity,
            activity.group!!.jid,
            position
        )
    }

    override fun onMoreClicked() {
        MediaFeedActivity.start(activity, activity.group!!.jid)
    }
}
