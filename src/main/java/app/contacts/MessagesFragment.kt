/*
 * Lists conversations and keeps them current by reacting to message, contact, group and connection
 * events. Events arrive only between onResume and onPause, when the fragment is registered on the
 * default EventBus. Most events end in viewModel.refresh; refreshConversations adds a progress
 * spinner and reapplies any stored search query. The toolbar SearchView filters the adapter
 * through filterMessages, and searchQuery holds the last query so a refresh can reapply it. The
 * adapter and repositories are injected, while views are bound in onCreateView and the
 * conversation LiveData is observed from onViewCreated.
 */
package app.contacts

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.burn.MessageBurner
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.chat.broadcast.ConversationAdapter
import app.dialogs2.ActionClickListener
import app.dialogs2.DialogButtonColorListener
import app.dialogs2.DismissClickListener3
import app.events.BroadcastEvents
import app.events.BroadcastSyncEvent
import events.MessageDeletedEvent
import app.events.ConnectionEstablishedEvent
import app.events.ContactEvent
import app.events.ContactUpdateEvent
import events.ContactsChangedEvent
import app.events.GroupChatEvent
import app.events.RosterEvent
import app.groupchat.RecipientResolver
import app.message.swipe.SwipeActionCallback
import app.messages.MessageRepository
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.viewmodel.MessageFragmentViewModel
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import timber.log.Timber

open class MessagesFragment : ChatFragmentBase(), ConversationAdapter.ItemClickListener {

    @Inject
    lateinit var adapter: ConversationAdapter

    @Inject
    lateinit var messageHistoryClearer: MessageBurner

    @Inject
    lateinit var groupRepository: GroupRepository

    @Inject
    lateinit var contactRepository: ContactRepository

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var recipientResolver: RecipientResolver

    /**
     * Scoped to this fragment through ViewModelProvider(this) in onCreate, so it is not shared
     * with the activity.
     */
    lateinit var viewModel : MessageFragmentViewModel

    private lateinit var title : String

    lateinit var progressBar: ProgressBar

    /**
     * Kept so refreshConversations can reapply the filter; onPause and a submitted query both
     * reset it to empty.
     */
    private var searchQuery: String? = ""

    lateinit var emptyMessagesText: TextView

    lateinit var messagesRecycler: RecyclerView

    private lateinit var noResultsLayout: View

    companion object {
        const val INDEX = 0
    }

    override fun onItemClick(group: Group2) {
        // Broadcast groups open the channel screen; all other groups open the group conversation,
        // both keyed by group.jid.
        requireActivity().startActivity(if (group.broadcast) BroadcastChannelActivity.createIntent(requireActivity(), group.jid)
                else GroupConversationActivity.newIntent(requireActivity(), group.jid))
    }

    fun filterMessages(s: String?) {
        Timber.v("Filter messages on: $s")
        searchQuery = s
        Timber.d(("CurrentSearchQuery updated: $searchQuery"))
        // A null query filters with an empty string.
        adapter.filter(s ?: "")
        adapter.notifyDataSetChanged()
        // Visibility follows the adapter's count after filtering: zero items hides the list and
        // shows the no-results layout.
        if (adapter.itemCount <= 0) {
            Timber.v("msgAdapter count is 0 or less. Showing no results")
            messagesRecycler.visibility = View.GONE
            noResultsLayout.visibility = View.VISIBLE
        } else {
            Timber.v("We have results to show. Hiding no results")
            messagesRecycler.visibility = View.VISIBLE
            noResultsLayout.visibility = View.GONE
        }
    }

    fun refreshConversations() {
        Timber.i("Showing progress in update()")
        // The spinner only appears when the adapter has no conversations yet and the
        // empty-messages text is not already visible.
        if (adapter.conversationInfos.isNullOrEmpty() && emptyMessagesText.visibility != View.VISIBLE) {
            Timber.i("Showing progress")
            progressBar.visibility = View.VISIBLE
        }
        viewModel.refresh()
        // Get search query if one was left hanging around
        if (!(searchQuery.isNullOrEmpty())) {
            Timber.i("CurrentSearchQuery not empty. Re-running search as we have updated conversations")
            filterMessages(searchQuery!!)
        }
    }

    fun updateConversation(jid: String) {
        Timber.i("Update for jid: $jid")
        viewModel.refresh()
        adapter.let {
            // indexOf gives -1 for a jid that is not listed, which equals View.NO_ID, so an
            // unknown jid changes nothing.
            val index = it.jids.indexOf(jid)
            if (index != View.NO_ID) {
                // The UNREAD_COUNT payload lets the adapter rebind just that part of the row
                // instead of the whole item.
                it.notifyItemChanged(index, ConversationAdapter.PayloadType.UNREAD_COUNT)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MessageFragmentViewModel::class.java)
        // Without this call onCreateOptionsMenu is never invoked and the search and burn items
        // never appear.
        setHasOptionsMenu(true)
        // The adapter reports row taps back through onItemClick.
        adapter.listener = this
        title = getString(R.string.messages)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar_messages, menu)
        val searchView = menu.findItem(R.id.menu_search)
        searchView.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Collapsing the search clears the filter with an empty query and brings the list
                // back.
                noResultsLayout.visibility = View.GONE
                viewModel.refresh()
                filterMessages("")
                messagesRecycler.visibility = View.VISIBLE
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })

        val searchViewAndroidActionBar = searchView.actionView as SearchView
        val searchSrcTextView = searchViewAndroidActionBar.findViewById(androidx.appcompat.R.id.search_src_text) as EditText
        searchSrcTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

        val closeButton = searchViewAndroidActionBar.findViewById(androidx.appcompat.R.id.search_close_btn) as ImageView
        closeButton.setImageResource(R.drawable.ic_clear)
        closeButton.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.secondaryLight), PorterDuff.Mode.SRC_IN)
        closeButton.setOnClickListener(ClearSearchClickListener(this, searchSrcTextView))

        // The cast chain relies on the SearchView's internal child layout at these exact
        // positions; any other layout makes a cast throw.
        val hintTextView = (((searchViewAndroidActionBar.getChildAt(0) as LinearLayout)
                .getChildAt(2) as LinearLayout)
                .getChildAt(1) as LinearLayout)
                .getChildAt(0) as SearchView.SearchAutoComplete
        hintTextView.hint = getString(R.string.search) + "..."
        searchSrcTextView.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        searchSrcTextView.imeOptions = EditorInfo.IME_ACTION_SEARCH

        searchViewAndroidActionBar.setOnQueryTextListener(object: SearchView.OnQueryTextListener {

            override fun onQueryTextChange(s: String?): Boolean {
                filterMessages(s)
                // Returning false leaves the SearchView free to run its default handling after
                // filtering.
                return false
            }

            override fun onQueryTextSubmit(s: String?) : Boolean {
                // Submitting drops the stored query while leaving the current filter on the
                // adapter, so the next refreshConversations does not reapply it.
                searchQuery = ""
                return true
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_messages, container, false)
        progressBar = rootView.findViewById(R.id.progress)
        emptyMessagesText = rootView.findViewById(R.id.emptyMessages)
        noResultsLayout = rootView.findViewById(R.id.no_results_layout)
        messagesRecycler = rootView.findViewById(R.id.messagesRecycler)
        messagesRecycler.layoutManager = LinearLayoutManager(context)
        messagesRecycler.adapter = adapter

        // The swipe actions reach this list through the data source.
        val swipeCallback = SwipeActionCallback(requireContext(), ChatDataSource(this), contactRepository, messageRepository, groupRepository, recipientResolver)
        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(messagesRecycler)

        messagesRecycler.let {
            it.setHasFixedSize(true)
            // Up to 100 off-screen row views are cached before being recycled.
            it.setItemViewCacheSize(100)
            it.isDrawingCacheEnabled = true
            it.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            // With no item animator, the payload-based notifyItemChanged calls update rows without
            // change animations.
            it.itemAnimator = null
        }

        return rootView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") messageStatusEvent: BroadcastEvents.MessageStatusEvent) {
        // Only reloads data; unlike refreshConversations it neither shows the spinner nor
        // reapplies the search.
        viewModel.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: BroadcastSyncEvent) {
        Timber.d("roomsUpdated")
        refreshConversations()
    }

    /**
     * EventBus delivers this on the main thread. A direct message from a contact that isn't found
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMPopMessageReceived(event: BroadcastEvents.MpopMessageEvent) {
        if (event.message.isGroupMessage) {
            updateConversation(event.message.group_jid)
        } else {
            val contact = contactRepository.findContactByJid(event.jid)
            if (contact != null) {
                updateConversation(contact.jid)
                viewModel.refresh()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReadEvent(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.MessageSentEvent) {
        refreshConversations()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        if (itemId == R.id.burn_item) {
            val activity = requireActivity()
            val builder = AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog)
            builder.setTitle(R.string.dialog_burn_message_history)
            builder.setMessage(R.string.clear_message_logs_confirm_message)
            // Confirming hands the burn to the injected MessageBurner; cancelling only dismisses
            // the dialog.
            builder.setPositiveButton(R.string.confirm, ActionClickListener(messageHistoryClearer))
            builder.setNegativeButton(R.string.cancel, DismissClickListener3())
            // Not cancelable, so a back press or outside tap cannot close it; only the two buttons
            // do.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.setOnShowListener(DialogButtonColorListener(dialog, activity))
            dialog.show()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the register in onResume, so no events reach the fragment
        // while it is paused.
        EventBus.getDefault().unregister(this)
        // Clearing the query means the refresh on the next resume does not reapply an old filter.
        searchQuery = ""
        viewModel.refresh()
    }

    override fun onResume() {
        super.onResume()
        // Registered before the refresh so events posted during it are also received.
        EventBus.getDefault().register(this)
        refreshConversations()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().title = title
        // Tied to the view's lifecycle, so the observer is removed when the view is destroyed
        // while the fragment itself may live on.
        viewModel.conversations.observe(viewLifecycleOwner, ConversationScreen(this))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") messageDeletedEvent: MessageDeletedEvent) {
        viewModel.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") reactionEvent: BroadcastEvents.ReactionEvent) {
        viewModel.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.AllConversationsBurned) {
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BroadcastEvents.MessageEvent) {
        // Events are ignored unless the view model reports the chat as visible.
        if (viewModel.chatState.isChatVisible) {
            if (event is BroadcastEvents.MessageReceivedEvent) {
                Timber.d("messageEvent.Update : MessageReceived")
                val message = event.message
                val contact = contactRepository.findContactByJid(message.related_jid)
                // A direct message updates its row only when its related jid resolves to a known
                // contact; a group message updates by its group jid, and both checks run
                // independently.
                if (message.isP2PMessage && contact != null) {
                    updateConversation(contact.jid)
                }
                if (message.isGroupMessage) {
                    updateConversation(message.group_jid)
                }
                viewModel.refresh()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEditedEvent: BroadcastEvents.MessageEditedEvent) {
        if (messageEditedEvent.message != null) {
            Timber.i("MessageEvent.MessageEdited received. event = $messageEditedEvent")
            refreshConversations()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ContactsChangedEvent) {
        Timber.v("updateCalled rosterUpdated")
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: GroupChatEvent) {
        Timber.d("GroupChatEvent.Update")
        Timber.v("updateCalled groupUpdated")
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") rosterEvent: RosterEvent) {
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") contactUpdateEvent: ContactUpdateEvent) {
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") contactEvent: ContactEvent) {
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") messageSyncEvent: BroadcastEvents.MessageSyncEvent) {
        refreshConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") connectionEstablishedEvent: ConnectionEstablishedEvent) {
        refreshConversations()
    }

    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") messageReceivedEvent: BroadcastEvents.MessageReceivedEvent) {
        if (viewModel.chatState.isChatVisible) {
            refreshConversations()
        }
    }
}
