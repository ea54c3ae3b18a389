/*
 * Maps adapter positions onto two lists: the first rooms.size positions show conference invites,
 * and the rest show calls[position - rooms.size]. Every row uses row_recent_call and the one
 * holder type. The owning screen fills calls, callIndexes, rooms and itemListener, and assigning
 * these fields does not refresh the list by itself.
 */
package app.calls.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.calls.ConferenceParticipantHelper
import app.calls.ContactRepository
import app.messaging.MpopService
import app.ui.datetime.RelativeDateFormatter
import com.fenvotor.saltim.db.Call
import events.ConferenceInvite
import fenvotor.com.saltim.R

/**
 * The calls tab's list: the conference rooms that can be joined first, then the calls, each with
 * the number of calls it stands for. A tap opens a call's details or joins a room; a long press
 * offers to burn the call.
 */
class CallListAdapter(
    private val activity: Activity,
    private val dateFormatter: RelativeDateFormatter,
    private val mpopService: MpopService,
    private val participantHelper: ConferenceParticipantHelper,
    private val contactRepository: ContactRepository
) : RecyclerView.Adapter<CallListAdapter.CallViewHolder>() {

    interface CallItemListener {
        fun onCallDetails(call: Call)
        fun onBurnCall(call: Call)
        fun onRoomClick(invite: ConferenceInvite)
    }

    /**
     * Null until the owning screen sets it; until then, taps and long presses reach no one.
     */
    var itemListener: CallItemListener? = null
    var calls: List<Call> = emptyList()
    /** How many calls each listed call stands for. */
    val callIndexes: MutableMap<Call, Int> = LinkedHashMap()
    /**
     * Shown ahead of every call, so a room row's position equals its index in this list.
     */
    var rooms: List<ConferenceInvite> = emptyList()

    class CallViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.call_type_icon)
        val name: TextView = view.findViewById(R.id.name_text)
        val detail: TextView = view.findViewById(R.id.date_text)
    }

    /**
     * With 2 rooms and 5 calls, positions 0–1 are rooms and positions 2–6 are calls 0–4.
     */
    override fun getItemCount(): Int = rooms.size + calls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallViewHolder =
        CallViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_recent_call, parent, false))

    override fun onBindViewHolder(holder: CallViewHolder, position: Int) {
        if (position < rooms.size) {
            val invite = rooms[position]
            holder.icon.setImageResource(R.drawable.ic_conference_call_icon)
            holder.name.text = invite.name
            holder.detail.setText(R.string.tap_to_join)
            holder.itemView.setOnClickListener { itemListener?.onRoomClick(invite) }
            // Rows are recycled, so a call row's long-press listener has to be cleared here; rooms
            // cannot be burned.
            holder.itemView.setOnLongClickListener(null)
            return
        }
        val call = calls[position - rooms.size]
        holder.icon.setImageDrawable(call.getCallTypeDrawable(activity))
        // A conference is labelled from its participants by the helper, which is also given the
        // jids mpopService returns.
        val name = if (call.conference == true) {
            participantHelper.getParticipantsLabel(activity, call, mpopService.getMpopJids())
        } else {
            // Falls back to the raw jid when no display name is found, and to empty text when the
            // call has no jid.
            call.contact_jid?.let { contactRepository.getDisplayName(it) } ?: call.contact_jid ?: ""
        }
        // A call missing from callIndexes counts as one. A count of 3 shows "Name (3)", while 1
        // shows only the name.
        val count = callIndexes[call] ?: 1
        holder.name.text = if (count > 1) "$name ($count)" else name
        holder.detail.text = call.date?.let { dateFormatter.formatRelativeDate(it.time) } ?: ""
        holder.itemView.setOnClickListener { itemListener?.onCallDetails(call) }
        // Returning true consumes the long press, so it does not also count as a click.
        holder.itemView.setOnLongClickListener {
            itemListener?.onBurnCall(call)
            true
        }
    }
}
