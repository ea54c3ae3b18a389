package app.chat.broadcast

import android.view.View

/**
 * Looks up the group at click time, so the adapter listener gets the current group data.
 */
class RemoveParticipantListener(val holder: BroadcastAdapter.BroadcastViewHolder, val jid: String) : View.OnClickListener {

    //
    //  Mark :- View.OnClickListener
    //

    override fun onClick(v: View) {

        // Get the group data
        val group = holder.groupRepository.getGroupByJid(jid)

        // Tell the adapter we are removing the participant
        holder.messageAdapterListener.onRemoveParticipant(group)
    }
}
