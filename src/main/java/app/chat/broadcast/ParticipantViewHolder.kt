package app.chat.broadcast

import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.databinding.CallDetailHeaderBinding
import app.messaging.MpopService

/**
 * A view holder for participants row
 */
class ParticipantViewHolder constructor(val binding: CallDetailHeaderBinding, val conferenceService: MpopService?, val contactRepository: ContactRepository): RecyclerView.ViewHolder(binding.root)
