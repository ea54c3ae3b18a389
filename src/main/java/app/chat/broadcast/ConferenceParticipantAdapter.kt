/*
 * Binds conference participants into RecyclerView rows, each showing an indicator, nickname,
 * coloured status and avatar. The adapter reads `editable` only when it creates a holder, so set
 * it before rows exist. It reads `participants` on every count and bind, so after replacing the
 * list, notify the adapter. Avatars for the user's own JID or the service's Mpop JIDs are
 * refreshed in place, and all other avatars load from the contact repository.
 */
package app.chat.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.JidHolder
import app.messaging.MpopService
import com.fenvotor.saltim.SaltIMApplication
import participants.Participant
import app.device.PreferenceService
import fenvotor.com.saltim.R
import viewholder.ParticipantViewHolder

class ConferenceParticipantAdapter(
    val context: Context,
    val service: MpopService,
    preferenceService: PreferenceService,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var editable = false
    var participants: java.util.ArrayList<Participant> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.row_conference_participant, parent, false)
        // Holders keep the `editable` value from their creation, so changing it later does not
        // affect rows that already exist.
        return ParticipantViewHolder(view, editable)
    }

    override fun getItemCount(): Int = participants.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because `onCreateViewHolder` only ever returns a `ParticipantViewHolder`.
        val vh = holder as ParticipantViewHolder
        val participant = participants[position]

        // Control indicator visibility
        vh.indicator.visibility = if (participant.showIndicator) View.VISIBLE else View.INVISIBLE

        // Set participant name
        vh.nameView.text = participant.nickname

        // Set participant status
        val status = when {
            (participant.connected) -> vh.itemView.context.getString(R.string.connected)
            (participant.busy) -> vh.itemView.context.getString(R.string.busy)
            else -> vh.itemView.context.getString(R.string.conference_status_invited)
        }
        // Text and colour use the same precedence: connected wins over busy. For example, a
        // participant who is both connected and busy shows "connected" in the positive colour.
        vh.statusView.apply {
            text = status
            setTextColor(
                when {
                    (participant.connected) -> ContextCompat.getColor(
                        vh.itemView.context,
                        R.color.positive
                    )
                    (participant.busy) -> ContextCompat.getColor(
                        vh.itemView.context,
                        R.color.negative
                    )
                    else -> ContextCompat.getColor(
                        vh.itemView.context,
                        R.color.positive_text
                    )
                }
            )
        }

        // Set participant picture
        val contactId = participant.jid
        // This is an exact match against the full JID, resource part included.
        val isMe: Boolean = (JidHolder.getFullJid() == contactId)
        // Own or Mpop JIDs skip the contact lookup, because they have no contact entry to load.
        if (isMe || service.getMpopJids().contains(contactId)) {
            vh.avatar.refreshAvatar()
        } else {
            val contact = SaltIMApplication.getInstance().contactRepository.getContact(contactId)
            vh.avatar.loadContact(contact)
        }

        if (vh.reversed) {
            // Mirrors the row for holders marked reversed.
            vh.itemView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
    }
}
