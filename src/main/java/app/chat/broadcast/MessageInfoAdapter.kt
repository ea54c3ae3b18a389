/*
 * Shows a message's per-recipient delivery status as a sectioned list. updateStatusList flattens a
 * map from status name to display items into header strings, each followed by StatusEntry rows, in
 * the fixed order Read, Delivered, Sent, Queued. getItemViewType separates the two by type, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder gives headers an icon and a
 * top margin, and gives rows a time, an avatar and a sender name. Group rows toggle a breakdown of
 * their times on tap, while one-to-one rows get a long-click listener instead.
 */
package app.chat.broadcast

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.calls.GroupMemberRepository
import app.messagestatus.MessageStatusDisplayItem
import app.chat.MessageProcessor.Companion.lastErrorSentTimes
import app.device.PreferenceService
import app.chat2.ChatHelpers.formatTimestamp
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import java.util.Collections
import fenvotor.com.saltim.R
import timber.log.Timber

class MessageInfoAdapter(
    context: Activity,
    val preferenceService: PreferenceService,
    val sessionRepository: OlmSessionRecordRepository,
    val groupMemberRepository: GroupMemberRepository,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept so onCreateViewHolder can inflate layouts and the view holders can resolve the "you"
     * string.
     */
    private val context: Context
    // String
    private val sentText: String
    /**
     * These labels, with sentText above, are resolved once from the activity; onBindViewHolder
     * also compares heading text against them to pick the header icon.
     */
    private val deliveredText: String
    private val readText: String
    private val queuedText: String

    /**
     * A mixed list in which String entries are section headers and StatusEntry entries are
     * recipient rows; updateStatusList replaces it whole.
     */
    private var items: ArrayList<Any> = ArrayList()
    private val headerIndex: HashMap<Any, Int> = HashMap()

    init {
        this.context = context
        sentText = context.getString(R.string.msg_status_sent)
        deliveredText = context.getString(R.string.msg_status_delivered)
        readText = context.getString(R.string.msg_status_read)
        queuedText = context.getString(R.string.msg_status_queued)
    }

    /**
     * Sections come from explicit key checks, so their order stays fixed whatever order the map
     * iterates in, and any key other than the four is dropped. A key mapped to null still gives a
     * header with no rows. For example, {Sent: [a, b], Read: [c]} gives [readText, Read c,
     * sentText, Sent a, Sent b].
     */
    fun updateStatusList(statusList: HashMap<String, List<MessageStatusDisplayItem>>) {
        val flatData: ArrayList<Any> = ArrayList()
        // synchronizedMap wraps the caller's map as a view rather than copying it, and it sorts
        // nothing.
        val sortedStatuses: MutableMap<String, List<MessageStatusDisplayItem>> = Collections.synchronizedMap(statusList)

        // If Read is present and read receipts aren't hidden
        if(sortedStatuses.containsKey("Read") && !preferenceService.getBoolean("hide_read_delivery_receipts", false)) {
            // When hide_read_delivery_receipts is true, both this header and its rows are left
            // out, and read recipients are not listed in any other section.
            flatData.add(readText)
            val messages = sortedStatuses["Read"]
            if (messages != null) {
                for (item in messages) {
                    flatData.add(StatusEntry("Read", item))
                }
            }
        }

        // If Delivered is present
        if(sortedStatuses.containsKey("Delivered")) {
            flatData.add(deliveredText)
            val messages = sortedStatuses["Delivered"]
            if (messages != null) {
                for (item in messages) {
                    flatData.add(StatusEntry("Delivered", item))
                }
            }
        }

        // If Sent is present
        if(sortedStatuses.containsKey("Sent")) {
            flatData.add(sentText)
            val messages = sortedStatuses["Sent"]
            if (messages != null) {
                for (item in messages) {
                    flatData.add(StatusEntry("Sent", item))
                }
            }
        }

        // If Queued is present
        if(sortedStatuses.containsKey("Queued")) {
            flatData.add(queuedText)
            val messages = sortedStatuses["Queued"]
            if (messages != null) {
                for (item in messages) {
                    flatData.add(StatusEntry("Queued", item))
                }
            }
        }

        // The new list replaces the old one and a full refresh follows; nothing is diffed, so
        // every visible row binds again.
        items = flatData
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Marks header rows. Recipient rows use the literal 1, and onCreateViewHolder matches the
     * literal 0 rather than this constant.
     */
    companion object {
        const val ITEM_TYPE = 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is String) ITEM_TYPE else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val item = items[pos]
        if (holder is HeaderViewHolder) {
            val heading = item as String
            val first = pos == 0

            holder.headerTitle.text = heading
            // The icon comes from comparing the heading text with the cached labels; the queued
            // header, and any text that matches none of them, falls through to the sent icon.
            val imageRid = if(heading == readText) R.drawable.ic_status_read
                else if(heading == deliveredText) R.drawable.ic_status_delivered
                else if(heading == sentText) R.drawable.ic_status_sent
                else R.drawable.ic_status_sent
            holder.headerImage.setImageResource(imageRid)

            // Set the top margin
            val marginParams = holder.headerMargins
            // Only the header at position 0 gets no top margin, so the first section sits flush
            // with the top of the list.
            if(first) {
                // Set top margin to 0 for first row
                marginParams.setMargins(0,0,0,0)
            } else {
                // 10dp top margin for every other row
                val density: Float = Resources.getSystem().displayMetrics.density
                // 10dp is converted with the system display density: at density 2.0 this is 20 px,
                // and at 2.75 it is 27 px after truncation.
                marginParams.setMargins(0,(10 * density).toInt(),0,0)
            }
            // headerMargins is the holder's own params object, changed in place, and assigning it
            // back lets the view pick up the change. Both branches set all four margins, so a
            // recycled header never keeps an old value.
            holder.headerLayout.layoutParams = marginParams
        } else if (holder is MessageViewHolder) {
            val statusEntry = item as StatusEntry
            val msg = statusEntry.message
            val contact = msg.contact
            val group = msg.group

            // Get timestamps
            val readTime = msg.readTime
            val deliveredTime = msg.deliveredTime
            val sentTime = msg.sentTime

            val timeTextView = holder.timeView
            if (group != null) {
                val senderName: TextView = holder.nameView
                senderName.visibility = View.VISIBLE

                // For group chat, align time to the right
                timeTextView.gravity = Gravity.END
                timeTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

                // Set all the different times
                val sentTimeText = if(sentTime != null) {
                    formatTimestamp(sentTime.time)
                } else "-"
                holder.sentTimeView.text = sentTimeText

                val deliveredTimeText = if(deliveredTime != null) {
                    formatTimestamp(deliveredTime.time)
                } else "-"
                holder.deliveredTimeView.text = deliveredTimeText

                val readTimeText = if(readTime != null) {
                    formatTimestamp(readTime.time)
                } else "-"
                holder.readTimeView.text = readTimeText

                // Each tap flips the per-recipient time breakdown between visible and gone.
                holder.itemView.setOnClickListener {
                    holder.groupTextInfoLayout.visibility = if (holder.groupTextInfoLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
                senderName.setOnLongClickListener(ReceiptLongClickListener(holder, msg))
                holder.bindSenderName(msg)

            } else {
                // Normal 1-to-1 chat align time to the left
                timeTextView.gravity = Gravity.START
                timeTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

                // Don't show group text info
                holder.groupTextInfoLayout.visibility = View.GONE

                // Set onclick listeners
                holder.itemView.setOnClickListener(null)
                holder.itemView.setOnLongClickListener(EntryLongClickListener(holder, statusEntry))
            }

            // Set message status and time
            var msgTime: Long? = null
            // The main time follows the section the entry was listed under, not the message's
            // latest state: Queued shows createdTime, Read shows readTime, Sent shows sentTime and
            // Delivered shows deliveredTime. A Read entry with no readTime therefore shows blank
            // text.
            when (statusEntry.status) {
                "Queued" -> { msgTime = msg.createdTime?.time }
                "Read" ->  {  msgTime = readTime?.time }
                "Sent" ->  {  msgTime = sentTime?.time }
                "Delivered" ->  {  msgTime = deliveredTime?.time }
            }

            if (msgTime != null) {
                timeTextView.text = formatTimestamp(msgTime)
            } else {
                timeTextView.text = ""
            }

            val avatar = holder.avatarView
            // Incoming entries get a refreshed avatar with no contact, to match the "you" label
            // from bindSenderName. Outgoing ones load the contact's avatar, or else the avatar of
            // the group member found by group jid and sender jid.
            if(msg.isIncoming) {
                Timber.i("ALEX-DM -> Message is incoming, displaying my own avatar")
                avatar.refreshAvatar()
            } else {
                if (contact != null) {
                    Timber.i("ALEX-DM -> Message is outgoing. Found contact and will show their avatar");
                    avatar.loadContact(contact)
                } // If it came from a contact in the group and the contact does not exist in our contact list, we want to still load a avatar for it
                else {
                    Timber.i("ALEX-DM -> Message is outgoing. Cannot find their contact. Checking for GroupMember record");
                    // group is null for one-to-one messages, so this lookup then gets a null group
                    // jid; if no member is found, no avatar call is made.
                    val groupMember = groupMemberRepository.findMemberByGroupAndJid(group?.jid, msg.jid)
                    if(groupMember != null) {
                        Timber.i("ALEX-DM -> Message is outgoing. Found GroupMember record, will try to load avatar from it");
                        avatar.loadGroupMember(groupMember)
                    }
                }
            }

            holder.bindSenderName(msg)
        }
    }

    /**
     * viewType 0 inflates the header layout, and every other value inflates the recipient row
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val c = context
        var result: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(c).inflate(R.layout.row_msg_info_header, parent, false);
                result = HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(c).inflate(R.layout.row_message_info, parent, false);
                result = MessageViewHolder(view);
            }
        }
        return result
    }

    /**
     * Pairs a display item with the section it was listed under, because that section, not the
     * item, picks which timestamp onBindViewHolder shows.
     */
    inner class StatusEntry(val status: String, val message: MessageStatusDisplayItem)

    /**
     * headerMargins is read once from headerLayout, and its params must be MarginLayoutParams or
     * construction throws ClassCastException.
     */
    internal inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerTitle: TextView = itemView.findViewById(R.id.header_title)
        val headerImage: ImageView = itemView.findViewById(R.id.header_image)
        val headerLayout: ConstraintLayout = itemView.findViewById(R.id.header_layout)

        // Margin positions
        val headerMargins: ViewGroup.MarginLayoutParams = headerLayout.layoutParams as ViewGroup.MarginLayoutParams
    }

    /**
     * Views are looked up once per holder; the time view's id comes from androidx.media's R class,
     * not the app's.
     */
    internal inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView
        val timeView: TextView
        val groupTextInfoLayout: RelativeLayout
        val sentTimeView: TextView
        val deliveredTimeView: TextView
        val readTimeView: TextView
        val avatarView: AvatarViewGroup
        val layout: ConstraintLayout

        init {
            layout = itemView.findViewById(R.id.message_info_layout)
            nameView = itemView.findViewById(R.id.name)
            timeView = itemView.findViewById(androidx.media.R.id.time)
            groupTextInfoLayout = itemView.findViewById(R.id.group_text_info_layout)
            sentTimeView = itemView.findViewById(R.id.sent_time_text)
            deliveredTimeView = itemView.findViewById(R.id.delivered_time_text)
            readTimeView = itemView.findViewById(R.id.read_time_text)
            avatarView = itemView.findViewById(R.id.avatar)
        }

        /**
         * Looks the session up by the item's jid and shows one of three toasts: no session, a
         * session whose identifier has no entry in lastErrorSentTimes, or a session that has one.
         * Any exception is logged and no toast is shown.
         */
        fun showSessionStatus(statusItem: MessageStatusDisplayItem) {
            try {
                val session = sessionRepository.getSessionByJid(statusItem.jid)
                val sessionExists = session != null
                val sentError = session != null && lastErrorSentTimes.containsKey(session.sessionIdentifier())
                if(!sessionExists) Toast.makeText(itemView.context, "No session with this user", Toast.LENGTH_SHORT).show()
                else if(sessionExists && !sentError) Toast.makeText(itemView.context, "Session and have not sent error", Toast.LENGTH_SHORT).show()
                else if(sessionExists && sentError) Toast.makeText(itemView.context, "Session and have sent error", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Timber.e("Failed to lookup session info for contact")
            }
        }


        /**
         * The name falls back in order: the "you" string for incoming items, then the contact's
         * name, then the group member's nickname. If none of these applies, the text is not set.
         */
        fun bindSenderName(statusItem: MessageStatusDisplayItem) {
            val from = statusItem.isIncoming

            // If is my own info
            if(from) {
                nameView.text = context.getString(R.string.you)
            } else {
                // If is from a contact
                val contact = statusItem.contact
                if(contact != null) {
                    nameView.text = contact.name
                } else {
                    // If it is from a group member
                    val gm = groupMemberRepository.findMemberByGroupAndJid(statusItem.group?.jid, statusItem.jid)
                    if(gm != null) {
                        nameView.text = gm.nickname
                    }
                }
            }

        }
    }
}
