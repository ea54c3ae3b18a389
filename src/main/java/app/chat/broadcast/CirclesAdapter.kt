package app.chat.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.circles.CircleItem
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import fenvotor.com.saltim.R

/**
 * The circles list: each circle's name above its member contacts. A tap on a contact opens its
 * details.
 */
class CirclesAdapter(private val context: Context, items: List<CircleItem>) : RecyclerView.Adapter<CirclesAdapter.CircleRowHolder>() {

    /** One row per member contact; a circle without members shown keeps one row of its own. */
    private var rows: List<Pair<Circle, Contact?>> = flatten(items)

    /** Shows these circles. The list has no expanded state to keep, so the flag changes nothing. */
    fun setParentList(items: List<CircleItem>, preserveExpansionState: Boolean) {
        rows = flatten(items)
    }

    private fun flatten(items: List<CircleItem>): List<Pair<Circle, Contact?>> = items.flatMap { item ->
        val members = item.members
        if (members.isEmpty()) listOf(Pair(item.circle, null)) else members.map { Pair(item.circle, it) }
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CircleRowHolder(LayoutInflater.from(context).inflate(R.layout.header_contact, parent, false))

    override fun onBindViewHolder(holder: CircleRowHolder, position: Int) {
        val (circle, contact) = rows[position]
        // The circle's name heads its first row only.
        val first = position == 0 || rows[position - 1].first !== circle
        holder.headerTitle.visibility = if (first) View.VISIBLE else View.GONE
        holder.headerTitle.text = circle.getDisplayName(context)
        holder.contact = contact
        holder.rowTitle.text = contact?.name ?: ""
        holder.avatar.visibility = if (contact == null) View.GONE else View.VISIBLE
        if (contact != null) holder.avatar.loadContact(contact)
    }

    class CircleRowHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val headerTitle: TextView = view.findViewById(R.id.header_title)
        val rowTitle: TextView = view.findViewById(R.id.row_title)
        val avatar: AvatarViewGroup = view.findViewById(R.id.avatar)
        var contact: Contact? = null

        init {
            view.findViewById<View>(R.id.contact_layout).setOnClickListener(this)
        }

        override fun onClick(v: View) {
            contact?.let { ContactInfoActivity.start(v.context, it.jid) }
        }
    }
}
