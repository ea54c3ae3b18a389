/*
 * Feeds a RecyclerView from one mixed list: any item that is not a Contact or Group2 is drawn as a
 * section header by its toString(), and Contact and Group2 items are drawn as selectable rows
 * keyed by their jid. allItems is fixed when the adapter is built, either from the given list or
 * from the repositories with groups first. items is what is shown, and updateItems can replace it,
 * for example with a filtered subset. The selection lives in selectedContacts and outlives such
 * replacements, so each bind reads it again to set the checkbox.
 */
package app.chat.broadcast

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.groupchat.RecipientResolver
import app.messages.MessageRepository
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import fenvotor.com.saltim.R

/**
 * The chats a message can be sent to: section headers (strings) with contact and group rows under
 * them. A tap on a row selects or unselects its jid. Without a list given, every contact that can
 * take messages and every joined group is offered.
 */
class ChatAdapter(
    private val activity: Activity,
    list: ArrayList<Any?>?,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val messageRepository: MessageRepository,
    private val groupChatService: RecipientResolver,
) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /** Told whenever the selection changes. */
    interface ContactSelectionChangeListener {
        fun onContactSelectionChanged()
    }

    var contactSelectionListener: ContactSelectionChangeListener? = null

    /**
     * Built once, when the adapter is created, so later changes in the repositories show only in a
     * new adapter. A list passed in is used as it is, with none of the filtering that
     * buildAllChats applies.
     */
    private val allItems: ArrayList<Any?> = list ?: buildAllChats()

    /** The rows shown now. */
    var items: ArrayList<Any?> = ArrayList(allItems)

    /** The jids selected, in the order they were picked. */
    val selectedContacts = LinkedHashSet<String>()

    /**
     * Exposes selectedContacts through the read-only Set interface. It is the same object, so it
     * still changes as the selection does.
     */
    val selectedItems: Set<String> get() = selectedContacts

    private fun buildAllChats(): ArrayList<Any?> {
        val chats = ArrayList<Any?>()
        // Keeps only joined groups that are neither broadcast lists nor disbanded. The Groups
        // header is added only when at least one group is kept, so an empty section never leaves a
        // lone title.
        val groups = groupRepository.getAllGroups().filter { !it.broadcast && !it.disbanded && it.joined }
        if (groups.isNotEmpty()) {
            chats.add(activity.getString(R.string.groups))
            chats.addAll(groups)
        }
        // Contacts come after groups, under their own header, and only those for which
        // hasMessagesCapability() holds. With no groups and no such contacts the list is empty and
        // no rows show.
        val contacts = contactRepository.getVisibleContacts().filter { it.hasMessagesCapability() }
        if (contacts.isNotEmpty()) {
            chats.add(activity.getString(R.string.contacts))
            chats.addAll(contacts)
        }
        return chats
    }

    /** Every chat offered, whatever is shown now. */
    fun getAllContacts(): ArrayList<Any?> = allItems

    /**
     * Replaces only the shown rows; allItems and the selection stay as they are. A jid picked
     * before a filter therefore stays selected even while its row is filtered out. No diff is
     * computed, so everything is redrawn.
     */
    fun updateItems(newItems: ArrayList<Any?>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Chat rows get the hash of their jid, so a chat keeps its id across updateItems. Headers use
     * the string's own hash. These ids are used by RecyclerView only when stable ids are turned
     * on.
     */
    override fun getItemId(position: Int): Long = when (val item = items[position]) {
        is Contact -> item.jid.hashCode().toLong()
        is Group2 -> item.jid.hashCode().toLong()
        else -> item.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder =
        ChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_chat_selectable, parent, false))

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Null marks a header. That covers anything that is neither a Contact nor a Group2, including
     * a null item, which bind then shows as a header with no text.
     */
    private fun jidOf(item: Any?): String? = when (item) {
        is Contact -> item.jid
        is Group2 -> item.jid
        else -> null
    }

    inner class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val header: TextView = view.findViewById(R.id.header_title)
        private val row: View = view.findViewById(R.id.chat_row)
        private val avatar: AvatarViewGroup = view.findViewById(R.id.avatar)
        private val name: TextView = view.findViewById(R.id.chat_name)
        private val checkBox: CheckBox = view.findViewById(R.id.contactCheckBox)

        /** The jid of the chat this row shows. */
        lateinit var jid: String

        /**
         * One layout serves both kinds of row: a header shows header_title and hides chat_row, and
         * a chat row does the opposite. Each branch sets both visibilities because a holder can be
         * recycled from one kind to the other.
         */
        fun bind(item: Any?) {
            val jid = jidOf(item)
            if (jid == null) {
                header.visibility = View.VISIBLE
                header.text = item?.toString()
                row.visibility = View.GONE
                return
            }
            // Kept on the holder so the click listener, which gets the holder, can see which chat
            // the row now shows. A holder bound as a header keeps whatever value it had before,
            // but its row is hidden.
            this.jid = jid
            header.visibility = View.GONE
            row.visibility = View.VISIBLE
            when (item) {
                is Contact -> {
                    name.text = item.name
                    avatar.loadContact(item)
                }
                is Group2 -> {
                    name.text = item.name
                    avatar.loadAvatar(item)
                }
            }
            // The checkbox only mirrors selectedContacts. Taps go to the row's listener, so the
            // box itself never toggles on a tap.
            checkBox.isClickable = false
            checkBox.isChecked = selectedContacts.contains(jid)
            // A new listener is made on each bind. It gets the adapter and this holder rather than
            // a fixed jid, because the holder is later rebound to other chats.
            row.setOnClickListener(SelectionClickListener(this@ChatAdapter, this))
        }
    }
}
