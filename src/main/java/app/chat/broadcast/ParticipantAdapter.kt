/*
 * Binds call participants to rows of a RecyclerView, with one inflated CallDetailHeaderBinding per
 * row. Each holder carries the conference service and contact repository given to the adapter.
 * Binding checks the participant's JID against the MPop JIDs plus the user's own JID. A match
 * shows the user's own avatar and the 'you' label; any other participant gets the contact's avatar
 * and a display name, falling back to the nickname.
 */
package app.chat.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.chat.JidHolder
import app.databinding.CallDetailHeaderBinding
import app.messaging.MpopService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.db.CallParticipant
import fenvotor.com.saltim.R

/**
 * A list adapter to handle the participants
 */
class ParticipantAdapter constructor(callDetailViewModel: CallDetailActivity.CallDetailViewModel, val conferenceService: MpopService?, val contactRepository: ContactRepository): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows follow this list by position, and the item count is its size.
     */
    var participants: List<CallParticipant> = arrayListOf()

    override fun getItemCount(): Int {
        return participants.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder is the only place holders are made, and it
        // always returns ParticipantViewHolder.
        val viewHolder = holder as ParticipantViewHolder
        val participant = participants.get(index = position)
        val binding = viewHolder.binding

        binding.callEntry = participant

        // If this participant is one of our own JIDs, just display 'you'
        val participantJids = viewHolder.conferenceService?.getMpopJids()

        // Also add my personal JID
        participantJids?.add(JidHolder.getMyJid())

        // Comparing with true makes a null service or null JID list count as not self.
        val isSelf = participantJids?.contains(participant.jid) == true

        val titleView = binding.titleView
        val avatarView = binding.avatarView
        // The own JID is checked again here because, with no conference service, the list above is
        // null and the add is skipped.
        if (isSelf || JidHolder.getMyJid() == participant.jid) {

            // Can just use own avatar
            avatarView.refreshAvatar()

            // Use 'You' for the label
            titleView.text = SaltIMApplication.instance.applicationContext.getString(R.string.you)

        } else {

            // Get this participants contact details
            val contact = SaltIMApplication.instance.contactRepository.findContactByJid(participant.jid)

            // The contact comes from the application's repository, not the one held by the view
            // holder.
            avatarView.loadContact(contact)

            titleView.text = if (participant.jid != null && participant.jid == JidHolder.getMyJid()) {
                SaltIMApplication.instance.applicationContext.getString(R.string.you)
            } else {

                // The repository's display name wins; the nickname is used only when that name is
                // null.
                viewHolder.contactRepository.getDisplayName(participant.jid)
                    ?: participant.nickname
            }
        }

        // Applies the callEntry binding at once, so the row is correct before it is laid out.
        binding.executePendingBindings()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Not attached to the parent here, since RecyclerView adds the row view itself.
        val binding = CallDetailHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ParticipantViewHolder(binding, conferenceService, contactRepository)
    }
}
