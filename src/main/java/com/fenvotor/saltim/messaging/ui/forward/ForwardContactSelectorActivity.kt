/*
 * Lets the user pick contacts and groups as targets for forwarding a set of message ids. onCreate
 * reads the ids and an optional current jid from the intent, builds a mixed list of header
 * strings, Contact and Group items with buildForwardList, and hands it to ChatAdapter. The search
 * field rebuilds that list and narrows it by name, and the adapter calls back through
 * onContactSelectionChanged to update the send button and the selection counter. The activity
 * listens on the EventBus only between onResume and onPause; on a ForwardEvent it checks that
 * every selected message still exists in the database and closes if any is gone.
 */
package com.fenvotor.saltim.messaging.ui.forward

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.db.MessageDao
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import ui.ViewHelpers.Companion.setViewVisible
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.chat.broadcast.ChatAdapter
import app.groupchat.RecipientResolver as GroupChatService
import app.messages.MessageRepository
import app.profile.AppConfig
import app.conversation.callbacks.ToolbarClickListener
import events.ForwardEvent
import ui.forward.ActivityClickListener
import com.fenvotor.saltim.ui.activities.BaseActivity
import ui.forward.ContactNameComparator
import ui.forward.ForwardTextViewFactory

class ForwardContactSelectorActivity : BaseActivity(), ChatAdapter.ContactSelectionChangeListener {
    val viewModel: ForwardContactSelectorActivityViewModel by viewModels()

    private lateinit var toolbarSearchButton: View
    private lateinit var selectedParticipantsTextSwitcher: TextSwitcher
    private lateinit var selectedParticipantsString: String
    lateinit var sendFab: FloatingActionButton
    lateinit var chatAdapter: ChatAdapter
    lateinit var noResultsLayout: View
    lateinit var chatsRecycler: RecyclerView

    /**
     * Stays empty until onCreate reads the intent; onEvent compares the database match count
     * against its size.
     */
    var messageIds: LongArray = longArrayOf()

    /**
     * Becomes true only when the current jid resolves to a group whose broadcast flag is set; an
     * unknown jid leaves it false through the elvis fallback.
     */
    var isBroadcast = false
    private var currentJid : String? = null
    lateinit var searchEditText : EditText

    lateinit var groupRepository : GroupRepository
    lateinit var contactRepository : ContactRepository
    lateinit var messageRepository : MessageRepository
    lateinit var groupChatService : GroupChatService

    object Launcher {
        /**
         * Stores the ids under "EXTRA_MSG_IDS" and the jid under "EXTRA_CURRENT_JID", the same
         * keys that onCreate and buildForwardList read back; currentJid may be null.
         */
        fun launch(context: Context, ids: LongArray, currentJid: String?) {
            val intent = Intent(context, ForwardContactSelectorActivity::class.java)
            val bundle = Bundle()
            bundle.putLongArray("EXTRA_MSG_IDS", ids)
            bundle.putString("EXTRA_CURRENT_JID", currentJid)
            context.startActivity(intent.putExtras(bundle))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val isFirstProfile = AppConfig.getProfileName() == "PROFILE_ALPHA"
        val isSecondProfile = AppConfig.getProfileName() == "PROFILE_BETA"
        // Two profile names get their own selector theme and every other profile gets the default
        // no-action-bar theme; the theme is set before super.onCreate and setContentView so it
        // applies to the inflated layout.
        val themeId = when {
            isFirstProfile ->  R.style.ForwardSelectorBackgroundEnvestnet
            isSecondProfile -> R.style.ForwardSelectorBackgroundWabash
            else -> R.style.AppThemeNoActionBar
        }
        setTheme(themeId)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_contact_selector)

        // A LongArray is Serializable, so the array stored with putLongArray comes back through
        // getSerializableExtra and is cast directly.
        messageIds = intent.getSerializableExtra("EXTRA_MSG_IDS") as LongArray

        currentJid = intent.getStringExtra("EXTRA_CURRENT_JID")
        // A null or empty jid skips the group lookup entirely.
        if (!currentJid.isNullOrEmpty()) {
            isBroadcast = currentJid?.let {
                groupRepository.findGroupByJid(it)
            }?.broadcast ?: false
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false) //Hides the default app name
        }

        toolbarSearchButton = findViewById(R.id.toolbarSearchButton)
        selectedParticipantsTextSwitcher = findViewById(R.id.selected_participants_text_switcher)
        selectedParticipantsString = getString(R.string.selected_participants)

        sendFab = findViewById(R.id.sendFab)
        noResultsLayout = findViewById(R.id.no_results_layout)
        chatsRecycler = findViewById(R.id.groupChatRecyclerView)

        chatsRecycler.layoutManager = LinearLayoutManager(this)
        chatsRecycler.setItemViewCacheSize(100)

        val chatForwardList = buildForwardList()
        chatAdapter = ChatAdapter(this, chatForwardList, contactRepository, groupRepository, messageRepository, groupChatService)
        chatAdapter.setHasStableIds(true)

        //register activity as listener for current number of selected participants
        chatAdapter.contactSelectionListener = this

        chatsRecycler.adapter = chatAdapter

        sendFab.setOnClickListener(ActivityClickListener(this, 0))

        toolbarSearchButton.setOnClickListener(ToolbarClickListener(this, 1))
        selectedParticipantsTextSwitcher.setFactory(ForwardTextViewFactory(this))
        // The counter starts at zero and is rewritten by onContactSelectionChanged whenever the
        // adapter's selection changes.
        selectedParticipantsTextSwitcher.setText("$selectedParticipantsString (0)")
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.visibility = View.GONE
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(searchTerm: CharSequence, start: Int, before: Int, count: Int) {
                // An empty term restores the full list and hides the no-results view, then still
                // reaches the length check below and returns.
                if (searchTerm.isEmpty()) {
                    chatAdapter.updateItems(buildForwardList())
                    setViewVisible(noResultsLayout, false)
                    setViewVisible(chatsRecycler, true)
                }
                // One-character terms do not filter. Matches are taken from the full list, so
                // each term is matched afresh.
                if (searchTerm.length < 2) return

                // The HashSet removes duplicates, but the matches lose their list order, and
                // header strings never match because only Contact and Group are tested, so a
                // filtered view has no section headers. For example, "an" keeps contact "Anna" and
                // group "Plan" but drops the "Groups" header.
                val helpers = HashSet<Any?>()
                for (item in buildForwardList()) {
                    when (item) {
                        is Contact -> {
                            if (item.name.contains(searchTerm, ignoreCase = true))
                                helpers.add(item)
                        }
                        is Group -> {
                            if (item.name.contains(searchTerm, ignoreCase = true))
                                helpers.add(item)
                        }
                    }
                }

                // When nothing matches, the no-results view is shown and the adapter keeps its
                // previous items behind it.
                if (helpers.isEmpty()) {
                    setViewVisible(noResultsLayout, true)
                    setViewVisible(chatsRecycler, false)
                } else {
                    chatAdapter.updateItems(ArrayList(helpers))
                    setViewVisible(noResultsLayout, false)
                    setViewVisible(chatsRecycler, true)
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ForwardEvent) {
        // Counts stored messages whose Id is among messageIds. If, say, three ids were chosen and
        // only two rows remain, the counts differ, so the user sees a toast and the activity
        // finishes.
        val query = DatabaseManager.getMessageDao().queryBuilder().where(
            MessageDao.Properties.Id.`in`(*messageIds.toTypedArray())
        )
        if (query.count() != messageIds.size.toLong()) {
            Toast.makeText(this, "Unable to forward selected message(s).", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow closes the screen; any other item returns false so the default
        // handling still runs.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()

        // Paired with onResume, so ForwardEvent is only delivered while the activity is in the
        // foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The isRegistered guard keeps a repeated resume from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /*
     * Build a 'list' of objects that we use to populate the initial content view
     *
     * We can easily decorate list with 'favourites' at the top, etc...
     *
     */
    fun buildForwardList(): ArrayList<Any?> {
        // The list is built in this order: a favourites header and favourites, a
        // recently-contacted header and recent chats, a groups header and groups, then letter
        // headers and contacts. Contacts without messaging capability are left out of every
        // section.
        val list = ArrayList<Any?>()

        contactRepository.getFavouriteContacts().let { favouritesList ->
            if (favouritesList.isNotEmpty()) {
                // Add favourites to the top of the list
                list.add(getString(R.string.favourites))
                for (contact in favouritesList) {
                    if (contact.hasMessagesCapability()) {
                        list.add(contact)
                    }
                }
            }
        }

        // Add recently contacted now
        list.add(getString(R.string.recently_contacted))
        // Everything after the recently-contacted header depends on the extra jid being present
        // and on getRecentChats returning a value; otherwise the list ends at that header.
        intent.getStringExtra("EXTRA_CURRENT_JID")?.let {
            messageRepository.getRecentChats(it)
        }?.let { recentChats ->
            val jids = ArrayList(recentChats.keys)

            val allContacts = contactRepository.getVisibleContacts()

            // Map to objects and add (if have 'message' capability)
            jids.map {
                // Jids that isPlainJid accepts are looked up as groups. Any other jid is looked up
                // as a contact only if it is among the visible contacts, and yields null
                // otherwise.
                if (GroupChatService.isPlainJid(it)) {
                    groupRepository.findGroupByJid(it)
                } else {
                    if (allContacts.any { contact -> contact.jid == it }) {
                        contactRepository.findContactByJid(it)
                    } else {
                        null
                    }
                }
            }.filter {
                // Contacts pass only with messaging capability and groups always pass, while nulls
                // from failed lookups fall to the else branch and are dropped.
                when (it) {
                    is Contact -> it.hasMessagesCapability()
                    is Group -> true
                    else -> false
                }
            }.forEach {
                list.add(it)
            }

            // Get all contacts and groups and remaining contacts
            val allContactsList = contactRepository.getVisibleContacts()

            // Records which first letters already have a header, so a header is added only at the
            // first contact with that letter. Contacts fall under their header only if the
            // repository returns them in name order: Alice, Bob, Amy gives "A", Alice, "B", Bob,
            // Amy.
            val letters = ArrayList<Char>()

            val allGroups = groupRepository.getAllGroups()

            if (allGroups.isNotEmpty()) {
                // Groups that are broadcast, disbanded or not joined are excluded; the section
                // header is added only if at least one group remains.
                val groups = allGroups
                        .filter { !it.broadcast && !it.disbanded && it.joined }

                if (groups.isNotEmpty()) {
                    list.add(getString(R.string.groups))
                    list.addAll(groups.sortedWith(ContactNameComparator()))
                }
            }

            for (contact in allContactsList) {
                if (contact.hasMessagesCapability()) {
                    // The letter is uppercased, so "alice" and "Amy" share the "A" header.
                    val firstLetter = contact.friendlyName.first().uppercaseChar()
                    if (!letters.contains(firstLetter)) {
                        letters.add(firstLetter)
                        list.add(firstLetter.toString())
                    }

                    list.add(contact)
                }
            }
        }

        return list
    }

    override fun onContactSelectionChanged() {
        // The send button shows only while the adapter holds at least one selection, and the label
        // ends with the count, for example "(2)".
        setViewVisible(sendFab, chatAdapter.selectedItems.isNotEmpty())
        selectedParticipantsTextSwitcher.setText("$selectedParticipantsString (${chatAdapter.selectedItems.size})")
    }

}
