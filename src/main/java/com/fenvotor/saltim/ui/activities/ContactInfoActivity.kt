/*
 * Shows the detail screen for one contact whose jid arrives as an intent extra: it loads the
 * contact, fills the header, circle list, action buttons, mute label and media feed, and reacts to
 * clicks and EventBus events. The mutable contact field is the shared state; refreshContact
 * reloads it from the repository and redraws nearly everything, and most events, dialog callbacks
 * and onResume end up calling it. onCreate must bind every view before onResume runs the first
 * refresh, since refreshContact writes to those lateinit views. Events are received only between
 * onResume and onPause, so updates that arrive while paused are picked up by the refresh on the
 * next resume.
 */
package com.fenvotor.saltim.ui.activities

import app.chat.broadcast.CallListAdapter
import app.chat.broadcast.CircleListAdapter
import app.chat.broadcast.MediaFeedAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.burn.MessageBurner
import com.github.clans.fab.FloatingActionButton
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.fenvotor.saltim.ui.viewmodel.ContactInfoActivityViewModel
import com.fenvotor.saltim.ui.activities.BaseActivity
import dagger.hilt.android.AndroidEntryPoint
import app.databinding.ActionButtonBinding
import app.chat2.ChatHelpers
import app.dialogs2.BurnOptionsDialog
import app.dialogs2.MuteChatsDialog
import events.AttachmentDownloadEvent
import app.events.BroadcastEvents
import events.BurnEvent
import events.CallEndEvent
import events.ContactBurnEvent
import events.ContactsChangedEvent
import events.GroupBurnEvent
import events.LastActiveEvent
import events.PresenceChangedEvent
import app.files.FileService
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.messages.MessageRepository
import app.messaging.MpopService
import app.profile.MuteStatus
import app.mute.MuteService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permission.PermissionChecker
import app.device.PreferenceService
import app.dialogs.AliasDialogListener
import app.dialogs.ContactDialogOwner
import app.dialogs.DialogShowListener
import app.dialogs2.DismissListener
import app.dialogs.RevokeContactListener
import app.calls.CallManager2
import app.calls.ContactRepository
import app.calls.RosterCircleRepository
import app.resources.ResourceService
import fenvotor.com.saltim.R
import tasks.ChannelSyncTask
import app.ui.datetime.RelativeDateFormatter
import timber.log.Timber
import app.chat2.ChatBackupExporter
import ui.ViewHelpers.Companion.setViewVisible
import java.util.ArrayList

/**
 * Serves as its own click listener for every action view and as the mute dialog's callback, so
 * onClick and onMuteSelected both receive their calls directly from the views and dialog set up
 * below.
 */
@AndroidEntryPoint
class ContactInfoActivity : BaseActivity(), View.OnClickListener, MuteChatsDialog.MuteDurationListener {

    /**
     * Keeps connection state and a contact refresh that runs on the IO dispatcher; the activity
     * reads isConnected synchronously when it redraws.
     */
    private val viewModel: ContactInfoActivityViewModel by viewModels()

    @Inject
    lateinit var resourceService: ResourceService

    @Inject
    lateinit var permissionService: PermissionChecker

    @Inject
    lateinit var muteDialog: MuteChatsDialog

    @Inject
    lateinit var muteService: MuteService

    @Inject
    lateinit var callRepository: CallManager2

    @Inject
    lateinit var mpopService: MpopService

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var rosterCircleRepository: RosterCircleRepository

    @Inject
    lateinit var burnOptionsDialog: BurnOptionsDialog

    @Inject
    lateinit var presenter: ContactDialogOwner

    @Inject
    lateinit var timeService: RelativeDateFormatter

    @Inject
    lateinit var fileService: FileService

    @Inject
    lateinit var utilsService: ChatBackupExporter

    @Inject
    lateinit var messageBurner: MessageBurner

    @Inject
    lateinit var contactRepository: ContactRepository

    /**
     * Null until the first refreshContact and replaced on every refresh, so any code holding an
     * older reference edits a copy that the next reload discards.
     */
    var contact: Contact? = null

    /**
     * Captured in onCreateOptionsMenu so updateFavouriteMenu can change the favourite item later;
     * it stays null until the menu is first created.
     */
    private var menu: Menu? = null

    /**
     * Remembers which button asked for call permissions, so onPermissionsResult can start the same
     * kind of call after the grant.
     */
    private var isVideoCall = false
    /**
     * Written by MediaFeedListener with the position of the tapped media item.
     */
    private var mediaFeedPosition = 0

    /**
     * Replaced on every populateMediaFeed call, but the recycler adopts it only the first time,
     * when it has no layout manager yet.
     */
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var contactStatus: TextView
    private lateinit var contactName: TextView
    private lateinit var avatar: AvatarViewGroup
    private lateinit var muteLayout: View
    private lateinit var circlesCardRecyclerView: RecyclerView
    private lateinit var toolbarInner: Toolbar
    private lateinit var deactivateGuest: CardView
    private lateinit var messageButton: FloatingActionButton
    private lateinit var editButton: CardView
    private lateinit var callButton: FloatingActionButton
    private lateinit var videoButton: FloatingActionButton
    private lateinit var burnLayout: RelativeLayout
    private lateinit var exportLayout: RelativeLayout
    lateinit var mediaFeedRecycler: RecyclerView
    private lateinit var deactivateText: SaltTextView
    private lateinit var contactActionCard2: LinearLayout
    private lateinit var mainSwitcher: ViewSwitcher
    private lateinit var commonCirclesCard: LinearLayout
    private lateinit var muteDurationTitle: SaltTextView

    companion object {
        /**
         * Puts the jid under the key "CONTACT", which refreshContact reads back; a null or unknown
         * jid makes the screen finish on its first refresh.
         */
        @JvmStatic
        fun start(context: Context, jid: String?) {
            context.startActivity(
                Intent(context, ContactInfoActivity::class.java).putExtra("CONTACT", jid)
            )
        }
    }

    /*************************************
     * Activity Lifecycle
     ***********************************/
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and inflation, or the views would be
        // created with the manifest theme.
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        // The binding receives the preferences object, so the layout can bind to its values before
        // the content view is set.
        val binding = ActionButtonBinding.inflate(layoutInflater)
        binding.item = preferences
        setContentView(binding.root)

        contactStatus = findViewById(R.id.contact_status)
        contactName = findViewById(R.id.contact_name)
        avatar = findViewById(R.id.avatar)
        muteLayout = findViewById(R.id.mute_layout)
        circlesCardRecyclerView = findViewById(R.id.circles_card_recyclerview)
        deactivateGuest = findViewById(R.id.deactivate_guest)
        messageButton = findViewById(R.id.message_button)
        editButton = findViewById(R.id.editButton)
        callButton = findViewById(R.id.call_button)
        videoButton = findViewById(R.id.video_button)
        burnLayout = findViewById(R.id.burnLayout)
        exportLayout = findViewById(R.id.exportLayout)
        mediaFeedRecycler = findViewById(R.id.mediaFeedRecycler)
        val circlesCardTitle: SaltTextView = findViewById(R.id.circles_card_title)
        deactivateText = findViewById(R.id.deactivate_Text)
        contactActionCard2 = findViewById(R.id.contact_action_card2)
        mainSwitcher = findViewById(R.id.main_switcher)
        commonCirclesCard = findViewById(R.id.common_circles_card)
        muteDurationTitle = findViewById(R.id.mute_duration_title)
        toolbarInner = findViewById(R.id.toolbar_inner)

        // The burn row stays visible when burning is enabled or restricted, and is hidden only
        // when both flags are off.
        if (!preferences.isBurnEnabled && !preferences.isBurnRestricted) {
            burnLayout.visibility = View.GONE
        }

        deactivateGuest.setOnClickListener(this)
        editButton.setOnClickListener(this)
        messageButton.setOnClickListener(this)
        callButton.setOnClickListener(this)
        videoButton.setOnClickListener(this)
        burnLayout.setOnClickListener(this)
        muteLayout.setOnClickListener(this)

        messageButton.setImageDrawable(
            AppCompatResources.getDrawable(
                this, R.drawable.ic_details_message
            )
        )
        videoButton.setImageDrawable(
            AppCompatResources.getDrawable(
                this, R.drawable.ic_details_fab_video
            )
        )
        callButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_details_call))

        // The export row gets a click listener only when exporting is enabled, so the exportLayout
        // branch in onClick is reachable only in that case.
        if (preferences.isExportChatEnabled) {
            exportLayout.setOnClickListener(this)
        } else {
            exportLayout.visibility = View.GONE
        }

        setSupportActionBar(toolbarInner)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val manager = LinearLayoutManager(this@ContactInfoActivity)
        circlesCardRecyclerView.layoutManager = manager

        // Checking the decoration count keeps dividers from stacking on the same recycler; if the
        // divider drawable cannot be loaded, no decoration is added at all.
        if (circlesCardRecyclerView.itemDecorationCount == 0) {
            val context = circlesCardRecyclerView.context
            val dividerDecoration = DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
            val decorationDrawable = AppCompatResources.getDrawable(this, R.drawable.rv_decoration)
            decorationDrawable?.let {
                dividerDecoration.setDrawable(it)
                circlesCardRecyclerView.addItemDecoration(dividerDecoration)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // EventBus throws when a subscriber is registered twice and warns on a missing unregister,
        // so both lifecycle methods check isRegistered first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Reloads the contact on every resume, which also catches any changes made while the
        // activity was paused and not subscribed.
        refreshContact()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        // The menu is inflated only once a contact is loaded; refreshContact calls
        // invalidateOptionsMenu, so the menu is rebuilt after the contact appears.
        contact?.run {
            menuInflater.inflate(R.menu.menu_toolbar_user_details, menu)
            updateFavouriteMenu()
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.favourite -> {
                // Flips the favourite flag in memory, updates the icon, then writes the whole
                // contact with insertOrReplace; the item then falls through to the superclass
                // handler.
                if (contact!!.favourite) {
                    contact!!.favourite = false
                    updateFavouriteMenu()
                } else {
                    contact!!.favourite = true
                    updateFavouriteMenu()
                }
                DatabaseManager.getContactDao().insertOrReplace(contact)
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Shows the filled or empty favourite icon based on the contact's flag, hides the item for
     * hidden contacts, and hides it completely when no contact is loaded.
     */
    fun updateFavouriteMenu() {
        contact?.run {
            menu?.findItem(R.id.favourite)?.setIcon(
                if (favourite) R.drawable.favourite_true else R.drawable.favourite_false
            )
            menu?.findItem(R.id.favourite)?.setVisible(!hidden)
        } ?: menu?.findItem(R.id.favourite)?.setVisible(false)
    }

    /********
     * Events
     **********/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(response: LastActiveEvent) {
        // Logs and returns when no contact has been loaded yet, so the header is never filled from
        // a missing contact.
        contact ?: run {
            Timber.w("No contact available to update last active")
            return
        }
        // A timestamp of 0 is shown as online in the positive colour; any other value becomes
        // last-active text from the relative date formatter, in white.
        if (response.timestamp == 0L) {
            val online = getString(R.string.online)
            contact?.let {
                setNameAndStatus(it.name, online)
            }
            contactStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
        } else {
            val lastActive = "${getString(R.string.last_active)}: ${timeService.formatLastActive(
                response.timestamp
            )}"
            contact?.let {
                setNameAndStatus(it.name, lastActive)
            }
            contactStatus.setTextColor(
                ContextCompat.getColor(
                    this, android.R.color.white
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(presenceChanged: PresenceChangedEvent) {
        // Ignores presence changes for other jids; for the shown contact it asks the view model to
        // refresh on the IO dispatcher rather than reloading the whole screen.
        if (contact != null && presenceChanged.jid == contact?.jid) {
            contact?.let {
                val jid = it.jid
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.refreshContact(jid)
                }
            }
        }
    }

    fun setNameAndStatus(name: String?, status: String?) {
        contactName.text = name
        contactStatus.text = status
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ContactsChangedEvent) {
        refreshContact()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CallEndEvent) {
        refreshContact()
    }

    /**
     * Contact updates, the three kinds of burn events and finished attachment downloads all
     * rebuild only the media feed, not the rest of the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.ContactUpdated) = populateMediaFeed()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationBurned(event: BurnEvent) {
        populateMediaFeed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationBurned(event: GroupBurnEvent) {
        populateMediaFeed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationBurned(event: ContactBurnEvent) {
        populateMediaFeed()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.message_button -> contact?.run {
                val intent = Intent(
                    this@ContactInfoActivity, SingleConversationActivity::class.java
                ).putExtra("EXTRA_JID", jid)
                startActivity(intent)
            }
            R.id.call_button -> {
                // When permissions are already granted, the call starts at once; otherwise the
                // call type is stored first and resumed in onPermissionsResult.
                if (permissionService.hasAllCallPermissions()) {
                    contact?.let {
                        ChatHelpers.startCall2(this, it, false)
                    }
                } else {
                    isVideoCall = false
                    permissionService.requestCallPermissions(this)
                }
            }

            R.id.video_button -> {
                if (permissionService.hasAllCallPermissions()) {
                    contact?.let {
                        ChatHelpers.startCall2(this, it, true)
                    }
                } else {
                    isVideoCall = true
                    permissionService.requestCallPermissions(this)
                }
            }
            R.id.mute_layout -> {
                // The callback is set before show so that the chosen duration reaches
                // onMuteSelected on this activity.
                muteDialog.callback = this
                muteDialog.show()
            }
            R.id.editButton -> {
                contact?.let {
                    val dialogOwner = presenter
                    // refreshContact is passed as a function reference, together with the input
                    // field, the owner and the contact, to the positive-button listener.
                    val refreshCallback = ::refreshContact
                    val nameInput = AppCompatEditText(this)
                    nameInput.setText(it.name)
                    // Puts the cursor after the current name; a null text gives position 0.
                    nameInput.setSelection(nameInput.text?.length ?: 0)
                    val builder = AlertDialog.Builder(this)
                    val strings = dialogOwner.resourceService
                    builder.setTitle(strings.getString(R.string.new_name))
                    // Making the dialog non-cancelable means it can only be closed with one of its
                    // two buttons.
                    builder.setCancelable(false)
                    builder.setView(nameInput)
                    builder.setPositiveButton(
                        strings.getString(R.string.update),
                        AliasDialogListener(nameInput, this, dialogOwner, it, refreshCallback)
                    )
                    builder.setNegativeButton(strings.getString(R.string.cancel), DismissListener())
                    val dialog = builder.create()
                    dialog.setOnShowListener(DialogShowListener(dialog, dialogOwner, this))
                    dialog.show()
                }
            }
            // Asks for confirmation first; only the positive button passes the contact to
            // RevokeContactListener.
            R.id.deactivate_guest -> {
                contact?.let { contact ->
                    val dialogOwner = presenter
                    val builder = AlertDialog.Builder(this)
                    val strings = dialogOwner.resourceService
                    builder.setTitle(strings.getString(R.string.confirm))
                    builder.setMessage(strings.getString(R.string.are_you_sure_remove_contact))
                    builder.setPositiveButton(
                        strings.getString(R.string.yes),
                        RevokeContactListener(dialogOwner, contact)
                    )
                    builder.setNegativeButton(strings.getString(R.string.no), DismissListener())
                    builder.show()
                }
            }
            R.id.exportLayout -> {
                // With iManage enabled, the row opens the iManage host for this jid instead of
                // building an email export.
                if (preferences.isIManageEnabled) {
                    contact?.run {
                        val intent:Intent = Intent(
                            this@ContactInfoActivity,
                            IManageHostActivity::class.java
                        )
                            .putExtra("JID", jid)
                        startActivity(intent)
                    }
                } else {
                    contact?.run {
                        // When exportChat returns no file, return@run leaves the block and no
                        // email intent is started.
                        val file = utilsService.exportChat(this@ContactInfoActivity, jid) ?: return@run
                        startActivity(
                            AttachmentUtils.getEmailIntentWithAttachment(
                                this@ContactInfoActivity,
                                FileProvider.getUriForFile(
                                    this@ContactInfoActivity,
                                    "fenvotor.com.saltim.fileprovider",
                                    file
                                ),
                                friendlyName
                            )
                        )
                    }
                }
            }
            // The burn dialog is given the current contact before it is shown, so it acts on
            // whoever is displayed at the moment of the tap.
            R.id.burnLayout -> contact?.let {
                burnOptionsDialog.contact = it
                burnOptionsDialog.show()
            }
        }
    }

    /**
     * Reloads the contact from the jid extra and then redraws the header, circles, buttons,
     * connection state, avatar and mute label in that order.
     */
    fun refreshContact() {
        contact = contactRepository.findContactByJid(intent.getStringExtra("CONTACT"))
        if (contact == null) {
            Timber.i("Failed to load contact. Finishing ContactInfoActivity")
            // finish() does not stop this method, so the code below still runs with a null
            // contact: the raw jid extra is shown as the name and the circle cards are hidden.
            finish()
        } else {
            Timber.i("[CONTACT_INFO] loaded contact: $contact")
        }
        contactName.text = if (contact == null) intent.getStringExtra("CONTACT") else contact?.name
        contact?.run {
            val circles = rosterCircleRepository.getCirclesForJid(jid)
            // Each pass overwrites the same three views, so the last circle in the list decides
            // their visibility; for example, circles [Work, Personal invites] leave them visible
            // with the label "deactivate", and only a single personal-invites circle gives
            // "remove".
            for (circle in circles) {
                setViewVisible(contactActionCard2, isPersonalInvitesCircle(circle))
                setViewVisible(deactivateGuest, isPersonalInvitesCircle(circle))
                setViewVisible(editButton, isPersonalInvitesCircle(circle))
                if (isPersonalInvitesCircle(circle) && (circles.size == 1)) {
                    deactivateText.text = resourceService.getString(R.string.remove)
                } else {
                    deactivateText.text = resourceService.getString(R.string.deactivate)
                }
            }

            // Child 0 of the switcher is selected when a contact is present and child 1 when it is
            // not.
            val topHolderDisplayIndex = contact?.let { 0 } ?: 1
            mainSwitcher.displayedChild = topHolderDisplayIndex
            if (topHolderDisplayIndex == 0) {
                val circleListAdapter = CircleListAdapter()
                val callListAdapter = CallListAdapter(AdapterListener())
                // The circles are queried a second time here; an empty result is swapped for a new
                // mutable list.
                circleListAdapter.circles =
                    rosterCircleRepository.getCirclesForJid(jid).takeIf {
                        it.isNotEmpty()
                    } ?: mutableListOf()
                circleListAdapter.notifyDataSetChanged()

                // Takes this contact's five most recent calls, newest first, from the call table,
                // or an empty list when there is no jid.
                callListAdapter.calls = contact?.jid?.let { jid ->
                    callRepository.callDao.queryBuilder().where(
                        CallDao.Properties.Contact_jid.eq(jid)
                    )
                        .orderDesc(CallDao.Properties.Date)
                        .limit(5)
                        .list()
                } ?: emptyList()
                callListAdapter.notifyDataSetChanged()
                circlesCardRecyclerView.adapter = circleListAdapter
                circleListAdapter.notifyDataSetChanged()
            }

            val contactJid = jid
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                viewModel.refreshContact(contactJid)
            }

            // The message and call buttons need the matching capability and also require that the
            // contact is not hidden.
            messageButton.visibility = if (hasMessagesCapability()
                && !hidden
            ) View.VISIBLE else View.GONE
            callButton.visibility = if (hasCallsCapability() && !hidden) View.VISIBLE else View.GONE


            populateMediaFeed()
        }

        setViewVisible(circlesCardRecyclerView, contact != null)
        setViewVisible(commonCirclesCard, contact != null)

        callButton.isEnabled = viewModel.isConnected.value
        // The connection state is read once here; when offline, the call button is disabled and
        // the offline text replaces the status set by earlier events.
        val isConnected = viewModel.isConnected.value
        invalidateOptionsMenu()
        callButton.isEnabled = isConnected

        if (!isConnected) {
            val offline = resources.getString(R.string.you_are_offline)
            contact?.let {
                setNameAndStatus(
                    it.name, offline
                )
            }
            contactStatus.setTextColor(ContextCompat.getColor(this, R.color.negative))
        }

        // Called even when the contact is null, so the avatar view gets the same value the rest of
        // the refresh used.
        avatar.loadContact(contact)

        val muteSettings = resources.getStringArray(R.array.mute_chat_settings_names)

        // With no contact or no stored status, muteDuration is null and its string form, "null",
        // is passed to getMuteDurationName.
        val muteDuration = contact?.jid?.let { muteService.getMuteStatus(it) }?.duration
        Timber.d("Current mute duration: $muteDuration")

        // When the contact's muteChat flag is set, the fourth name in the mute settings array is
        // shown; otherwise the service turns the stored duration's string form into a name.
        val muteDurationText = if (contact?.muteChat == true) muteSettings[3] else muteService.getMuteDurationName(
            muteDuration.toString()
        )
        muteDurationTitle.text = muteDurationText
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachmentDownloadComplete(event: AttachmentDownloadEvent) = populateMediaFeed()

    /**
     * Sets the horizontal layout manager only once, then starts a new background HandlerThread and
     * posts a ChannelSyncTask built with this activity and 1 to it.
     */
    fun populateMediaFeed() {
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        if (mediaFeedRecycler.layoutManager == null) {
            mediaFeedRecycler.layoutManager = layoutManager
        }
        val handlerThread = HandlerThread("populate-media-feed-conferenceDetailAdapter")
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        val task = ChannelSyncTask(this, 1)
        handler.post(task)
    }

    /**
     * Compares the circle's localised display name with the localised personal-invites name, so
     * the match depends on both strings resolving to the same text.
     */
    fun isPersonalInvitesCircle(circle: Circle): Boolean {
        return circle.getDisplayName(this) == resourceService.getString(R.string.personal_invites_circle_name)
    }

    /**
     * Both data-change hooks redraw the whole screen through refreshContact.
     */
    fun onContactDataChanged() {
        refreshContact()
    }

    fun onCircleDataChanged() = refreshContact()

    override fun onPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            // call permissions request
            107 -> if (permissionService.hasAllCallPermissions()) {
                val video = isVideoCall
                contact?.let {
                    ChatHelpers.startCall2(this, it, video)
                }
            } else {
                Toast.makeText(
                    this, getString(R.string.permissions_cannot_start_call), Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onMuteSelected(duration: Long, muteCancelled: Boolean) {
        // Cancelling the mute clears the contact's muteChat flag and saves it before the new
        // status is stored, and the stored status then uses the duration the dialog reports.
        if (muteCancelled) {
            contact?.muteChat = false
            DatabaseManager.getContactDao().update(contact)
        }
        contact?.jid?.let {
            muteService.setMuteStatus(
                it,
                MuteStatus(duration)
            )
        }
        refreshContact()
    }

    override fun onPermissionsAcknowledged(permissionsAcknowledged: ArrayList<String>) {

    }

    /**
     * Gives the call list adapter access to the outer activity through the inner-class reference.
     */
    inner class AdapterListener { val activity: ContactInfoActivity get() = this@ContactInfoActivity }

    internal class MediaFeedListener(private val activity: ContactInfoActivity) :
        MediaFeedAdapter.OnItemClickListener {
        override fun onItemClick(message: Message2, position: Int) {
            // Stores the tapped position, then opens the media flow screen at that position; both
            // handlers use contact!!, which throws if no contact is loaded.
            activity.mediaFeedPosition = position
            MediaFeedFlowActivity.start(activity, activity.contact!!.jid, position)
        }

        override fun onMoreClicked() {
            MediaFeedActivity.start(activity, activity.contact!!.jid)
        }
    }
}
