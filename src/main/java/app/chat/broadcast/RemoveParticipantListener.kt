package app.chat.broadcast

import android.view.View

/**
 * Looks up the group at click time, so the adapter listener gets the current group data.
 */
class RemoveParticipantListener(val holder: BroadcastListAdapter.BroadcastViewHolder, val jid: String) : View.OnClickListener {

    //
    //  Mark :- View.OnClickListener
    //

    override fun onClick(v: View) {

        // Get the group data
        val group = holder.groupRepository.getGroupByJid(jid)

        // Tell the adapter's listener the group was picked; a group gone meanwhile is ignored
        if (group != null) holder.messageAdapterListener.onItemClick(group)
    }
}
