/*
 * Shows the info screen for one group chat, looked up by the "GROUP" intent extra, and wires its
 * participant list, media strip, mute, edit, invite, burn, export and leave/disband controls plus
 * the toolbar call action. refreshGroupInfo re-reads the group from groupRepository and rebuilds
 * every section; it runs on resume, on connection changes and on EventBus events about contacts,
 * calls, leaving and channel updates. The mutable group field is the shared state: many methods
 * dereference it with !!, so onCreate finishes the activity when the lookup fails. Call starts
 * pass through a permission check that onPermissionsResult resumes, and mute choices come back
 * through onMuteSelected.
 */
package com.fenvotor.saltim.ui.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.chat.broadcast.GroupMembersAdapter
import app.chat.broadcast.MediaFeedAdapter
import app.chat.broadcast.MemberNameComparator
import app.burn.MessageBurner
import app.chat2.ChatHelpers
import app.chat2.ChatBackupExporter
import app.calls2.CallableContactPairs
import app.dialogs2.MuteChatsDialog
import app.files.FileService
import app.messages.MessageRepository
import app.profile.MuteStatus
import app.mute.MuteService
import permission.PermissionChecker
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import com.fenvotor.saltim.ui.activities.BaseActivity
import app.dialogs2.BurnConversationDialog
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import android.content.Intent
import app.groupinfo.dialogs.ExitDisbandClickListener
import app.groupinfo.dialogs.ExportClickListener
import app.groupinfo.dialogs.InviteClickListener
import app.groupinfo.dialogs.MuteCardClickListener
import app.device.DeviceInfoProvider
import app.device.PreferenceService
import ui.ViewHelpers

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView

import javax.inject.Inject

import timber.log.Timber

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import events.AttachmentDownloadEvent
import app.events.BroadcastEvents
import events.CallEndEvent
import events.ChannelDestroyedEvent
import events.ChannelUpdatedEvent
import events.ContactsChangedEvent
import app.events.GroupAdminsUpdateFailedEvent
import events.GroupLeftEvent
import events.GroupNameUpdateFailedEvent
import events.GroupUpdateCompleteEvent

import fenvotor.com.saltim.R

/**
 * Implements MuteDurationListener so a mute dialog can hand the chosen duration back to
 * onMuteSelected.
 */
class GroupInfoActivity : BaseActivity(), MuteChatsDialog.MuteDurationListener {

    @Inject
    lateinit var sessionStore: DeviceInfoProvider

    @Inject
    lateinit var fileService: FileService

    @Inject
    lateinit var conferenceService: CallableContactPairs

    @Inject
    lateinit var groupRepository: GroupRepository

    @Inject
    lateinit var contactRepository: ContactRepository

    @Inject
    lateinit var callManager: ChatBackupExporter

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var analyticsTracker: MessageBurner

    @Inject
    lateinit var groupMemberRepository: GroupMemberRepository

    /**
     * Null only until onCreate's lookup succeeds; refreshGroupInfo and countActiveMembers replace
     * it with a fresh copy from the repository.
     */
    var group: Group2? = null
    /**
     * Assigned in onCreateOptionsMenu; the connection callbacks read it, so they depend on the
     * menu having been created first.
     */
    lateinit var menu: Menu

    lateinit var avatar: AvatarViewGroup
    lateinit var groupIdText: TextView
    lateinit var muteCard: View
    lateinit var exportLayout: CardView
    lateinit var mediaFeedRecycler: RecyclerView

    lateinit var participantsRecyclerview: RecyclerView
    lateinit var participantsViewSwitcher: ViewSwitcher

    lateinit var progress: ProgressBar
    lateinit var viewAllTitle: SaltTextView
    lateinit var editGroup: LinearLayout
    lateinit var editImageButton: ImageButton
    lateinit var exitDisbandButton: CardView
    lateinit var exitDisbandButtonText: SaltTextView

    lateinit var inviteLayout: RelativeLayout
    lateinit var inviteToChat: SaltTextView
    lateinit var mediaLayout: CardView
    lateinit var mediaLayoutSpacing: Space
    lateinit var groupMuteDurationTitle: SaltTextView

    /**
     * Contact to call once the call permissions are granted; when null a group conference
     * call is started instead.
     */
    var pendingCallContact: Contact? = null

    /**
     * One listener instance serves both the invite image button and the invite text.
     */
    val inviteClickListener = InviteClickListener(this)

    /**
     * Stays null until the background media load in refreshGroupInfo creates it on the UI thread.
     */
    var mediaFeedAdapter: MediaFeedAdapter? = null

    /**
     * Passes the current group's jid as EXTRA_GROUP_JID; onCreate attaches it only when the group
     * is still editable.
     */
    val editClickListener = View.OnClickListener {
        startActivity(Intent(this, EditGroupActivity::class.java).putExtra("EXTRA_GROUP_JID", group?.jid))
    }

    @Inject
    lateinit var permissionService: PermissionChecker

    lateinit var muteChatsDialog: MuteChatsDialog

    @Inject
    lateinit var muteService: MuteService

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated layout uses
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.AppHelper.getInstance()
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_info)

        avatar = findViewById(R.id.avatar)
        groupIdText = findViewById(R.id.group_id_text)
        muteCard = findViewById(R.id.mute_card)
        exportLayout = findViewById(R.id.exportLayout)
        mediaFeedRecycler = findViewById(R.id.mediaFeedRecycler)
        participantsRecyclerview = findViewById(R.id.participants_recyclerview)
        participantsViewSwitcher = findViewById(R.id.participants_view_switcher)
        progress = findViewById(R.id.progress)
        viewAllTitle = findViewById(R.id.viewAllTitle)
        editGroup = findViewById(R.id.editGroup)
        editImageButton = findViewById(R.id.edit_image_button)

        editImageButton = findViewById(R.id.edit_image_button)

        exitDisbandButton = findViewById(R.id.exitDisbandButton)
        exitDisbandButtonText = findViewById(R.id.exitDisbandButtonText)

        inviteLayout = findViewById(R.id.invite_layout)
        inviteToChat = findViewById(R.id.invite_to_chat)
        mediaLayout = findViewById(R.id.media_layout)
        mediaLayoutSpacing = findViewById(R.id.media_layout_spacing)
        groupMuteDurationTitle = findViewById(R.id.group_mute_duration_title)

        muteCard.setOnClickListener(MuteCardClickListener(this, 0))

        participantsRecyclerview.isNestedScrollingEnabled = false
        participantsRecyclerview.layoutManager = LinearLayoutManager(this)

        // Prevents stacking a second divider on the list; the divider is added only if the
        // drawable resolves.
        if (participantsRecyclerview.itemDecorationCount == 0) {
            val itemDecoration = DividerItemDecoration(
                participantsRecyclerview.context,
                DividerItemDecoration.VERTICAL
            )
            AppCompatResources.getDrawable(this, R.drawable.rv_decoration)?.apply {
                itemDecoration.setDrawable(this)
                participantsRecyclerview.addItemDecoration(itemDecoration)
            }
        }

        // A missing extra or an unknown jid leaves group null, and the activity closes at once, so
        // later code may treat group as non-null.
        val intentGroupJId = intent.getStringExtra("GROUP")
        group = if (intentGroupJId != null)
            groupRepository.findGroupByJid(intentGroupJId)
        else
            null
        if (group == null) {
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar_inner)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.group_info_title)
        }

        toolbar.requestFocus()

        // Nullable flags count against editing: the button stays visible only when disbanded is
        // false, joined is true and removed is false.
        if (group?.disbanded != false || group?.joined != true || group?.removed != false) {
            ViewHelpers.hideView(editImageButton)
        } else {
            // Only allow editing the group if it isn't disbanded and you're still a member of it
            editGroup.setOnClickListener(editClickListener)
            editImageButton.setOnClickListener(editClickListener)
        }

        val inviteUsers = findViewById<ImageButton>(R.id.inviteUsersImageButton)
        inviteUsers.setOnClickListener(inviteClickListener)
        findViewById<View>(R.id.invite_to_chat).setOnClickListener(inviteClickListener)
        updateBurnButton()
        updateExitDisbandButton()

        // Export is offered only when the preference allows it; otherwise the card is hidden.
        if (preferences.isExportChatEnabled) {
            exportLayout.setOnClickListener(ExportClickListener(this))
        } else {
            ViewHelpers.hideView(exportLayout)
        }
    }

    /**
     * Refreshing here picks up changes made on other screens, such as EditGroupActivity, when the
     * user returns.
     */
    override fun onResume() {
        super.onResume()
        refreshGroupInfo()
    }

    /**
     * Both connection callbacks rebuild the screen and recompute the call icon, since call
     * availability depends on the XMPP connection.
     */
    override fun onConnectionEstablished() {
        Timber.d("Connection established")
        refreshGroupInfo()
        updateCallMenuItem(menu)
    }

    override fun onConnectionLost() {
        Timber.d("Connection lost")
        refreshGroupInfo()
        updateCallMenuItem(menu)
    }

    /**
     * The burn action appears only for an active group the user still belongs to; each click
     * constructs a new BurnConversationDialog for this group's jid.
     */
    fun updateBurnButton() {
        if (!group!!.joined || group!!.disbanded || group!!.removed) {
            findViewById<View>(R.id.burn_message_button).visibility = View.GONE
        } else {
            findViewById<View>(R.id.burn_message_button).visibility = View.VISIBLE
            findViewById<View>(R.id.burn_message_button).setOnClickListener {
                BurnConversationDialog(this, group!!.jid, this, analyticsTracker, messageRepository, messageRepository.jidUtils, contactRepository)
            }
        }
    }

    /**
     * Hides the button when joined is false. The label defaults to leaving; an admin sees
     * "disband" only when getGroupMembers returns an empty list (0 + 1 == 1), while with 2 rows
     * the sum is 3 and the label stays "leave".
     */
    fun updateExitDisbandButton() {
        if (group!!.joined != null) {
            if (!group!!.joined) {
                exitDisbandButton.visibility = View.GONE
            }
        }
        // Default to leave group
        exitDisbandButtonText.text = resources.getString(R.string.group_info_leave_group)
        if (group!!.admin) {
            if (groupMemberRepository.getGroupMembers(group?.jid).size + 1 == 1) {
                exitDisbandButtonText.text = resources.getString(R.string.disband)
            }
        }
        exitDisbandButton.setOnClickListener(ExitDisbandClickListener(this, 0))
    }

    /**
     * Each read queries up to 12 recent attachments and copies them into an ArrayList<Any>, so
     * refreshMediaFeed can append an Int count after them.
     */
    val groupMediaMessages: ArrayList<Any>
        get() = ArrayList<Any>(messageRepository.getRecentAttachments(12, group!!.jid))

    /**
     * Builds callable pairs from the members. With none, only a toast appears; if some members
     * lack call capability, a warning toast shows and the call still starts with the callable
     * ones. Each pair's second value is looked up as a contact jid, and the HashSet drops
     * duplicate contacts.
     */
    fun startConferenceCall() {
        group?.let { group ->
            val members = groupMemberRepository.getGroupMembers(group.jid)
            val numParticipants = conferenceService.getCallableParticipantPairs(members)
            when {
                numParticipants.isEmpty() -> {
                    Toast.makeText(
                        this,
                        this.resources.getString(R.string.all_users_do_not_support_conf_calls),
                        Toast.LENGTH_LONG
                    ).show()
                }
                !conferenceService.allHaveCallCapability(members) -> {
                    Toast.makeText(
                        this,
                        this.resources.getString(R.string.some_users_do_not_support_conf_calls),
                        Toast.LENGTH_LONG
                    ).show()
                    ChatHelpers.startConference(HashSet(numParticipants.map { contactRepository.findContactByJid(it.second) }), this)
                }
                else -> {
                    ChatHelpers.startConference(HashSet(numParticipants.map { contactRepository.findContactByJid(it.second) }), this)
                }
            }
        }
    }

    /**
     * An empty media list leaves the adapter and card untouched. With 20 attachments the 12
     * fetched items get the Int 8 appended; with exactly 12 the difference is 0 and nothing is
     * added. After one second the card is hidden, and its spacer removed, if the adapter holds
     * fewer than 5 items.
     */
    fun refreshMediaFeed() {
        val groupMediaMessages = groupMediaMessages
        if (groupMediaMessages.isNotEmpty()) {
            (messageRepository.countAttachments(group!!.jid) - 12).takeIf {
                it > 0
            }?.let(groupMediaMessages::add)
            mediaFeedAdapter?.updateItems(groupMediaMessages)
            mediaFeedRecycler.postDelayed({
                if (mediaFeedAdapter!!.itemCount < 5) {
                    mediaLayout.visibility = View.INVISIBLE
                    mediaLayoutSpacing.visibility = View.GONE
                } else mediaLayout.visibility = View.VISIBLE
            }, 1000)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.MediaFeedChangedEvent) {
        refreshMediaFeed()
    }

    /**
     * Downloads belonging to other chats are ignored; only a matching, non-null jid reloads the
     * feed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachmentDownloadComplete(event: AttachmentDownloadEvent) {
        val myGroup = group
        if (event.jid != null && event.jid == myGroup?.jid) {
            refreshMediaFeed()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ContactsChangedEvent) {
        refreshGroupInfo()
    }

    /**
     * Compares against this group's jid so failures for other groups raise no toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupAdminsUpdateFailed(event: GroupAdminsUpdateFailedEvent) {
        if (event.jid == group!!.jid) {
            Toast.makeText(this, R.string.group_admins_update_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works on the first menu item. While disconnected it gets the disabled icon and is hidden.
     * While connected, with calls enabled and at least one capable member, it is shown with the
     * normal icon. Otherwise it keeps its current state.
     */
    fun updateCallMenuItem(menu: Menu) {
        if (!SaltIMApplication.AppHelper.isXmppConnected) {
            menu.getItem(0).icon =
                AppCompatResources.getDrawable(this, R.drawable.ic_call_disabled_toolbar)
            menu.getItem(0).isVisible = false
        } else if (preferences.isCallsEnabled()) {
            group?.let {
                if (hasCallCapableMember(it)) {
                    menu.getItem(0).icon =
                        AppCompatResources.getDrawable(this, R.drawable.ic_call_toolbar)
                    menu.getItem(0).isVisible = true
                }
            }
        }
    }

    /**
     * Stores the menu for later connection callbacks and hides the call item when joined is
     * explicitly false; the toolbar avatar is loaded here too.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_toolbar_phone, menu)
        updateCallMenuItem(menu)
        if (group != null) {
            val mutableGroup = group
            if (mutableGroup!!.joined != null && !mutableGroup.joined) {
                val item = menu.findItem(R.id.launch_voip_call)
                item?.isVisible = (false)
            }
            avatar.loadAvatar(mutableGroup)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The call item is consumed only while connected; clearing pendingCallContact makes a later
     * permission grant start the conference. It returns true even when calls are disabled and
     * nothing happens, and false for any unhandled item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.launch_voip_call) {
            if (SaltIMApplication.AppHelper.isXmppConnected) {
                pendingCallContact = null
                if (preferences.isCallsEnabled()) {
                    if (permissionService.hasAllCallPermissions()) {
                        startConferenceCall()
                    } else {
                        permissionService.requestCallPermissions(this)
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Runs after each invalidateOptionsMenu. The call item is hidden if group conferences are
     * switched off ("allow_groupchat_conference" defaults to true), calls are disabled, or no
     * member can take calls.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (!preferences.getBoolean("allow_groupchat_conference", true)
            || !preferences.isCallsEnabled()
            || !hasCallCapableMember(group!!)
        ) {
            val item = menu.findItem(R.id.launch_voip_call)
            item?.isVisible = (false)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Handles only request code 107 and re-checks the permissions through permissionService
     * instead of reading grantResults. A stored contact gets a direct call; otherwise the
     * conference starts.
     */
    override fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 107) {
            if (permissionService.hasAllCallPermissions()) {
                pendingCallContact?.let {
                    ChatHelpers.startCall2(this, it, false)
                } ?: startConferenceCall()
            } else {
                Toast.makeText(this, R.string.permissions_cannot_start_call, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reloads group as a side effect before counting, then counts members whose hasLeft is false.
     */
    fun countActiveMembers(): Int {
        var groupMemberCount = 0
        group = groupRepository.findGroupByJid(group!!.jid)

        for (member in groupMemberRepository.getGroupMembers(group?.jid)) {
            if (!member.hasLeft) {
                ++groupMemberCount
            }
        }
        return groupMemberCount
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CallEndEvent) {
        refreshGroupInfo()
    }

    /**
     * For a matching jid the label becomes the group name plus the disbanded suffix, and the
     * button stops responding to clicks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onEventMainThread(event: ChannelDestroyedEvent) {
        if (group != null && exitDisbandButton != null) {
            val destroyedGroup = event.group
            if (destroyedGroup != null && destroyedGroup.jid == group!!.jid) {
                // Show that the group has been disbanded and disable the leave/disband button
                exitDisbandButtonText.text = group!!.name + getString(R.string.has_been_disbanded)
                exitDisbandButton.setOnClickListener(null)
                exitDisbandButton.isClickable = false
            }
        }
    }

    /**
     * Only logs; no view or state changes on this event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupUpdateCompleteEvent) {
        Timber.w("Received null group for event GroupUpdateComplete")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupLeftEvent) {
        refreshGroupInfo()
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu recompute the call item for the updated
     * group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChannelUpdatedEvent) {
        refreshGroupInfo()
        invalidateOptionsMenu()
    }

    /**
     * Rebuilds the whole screen from the repository. The participant adapter is detached first,
     * then a new adapter is filled and attached.
     */
    fun refreshGroupInfo() {
        val intentGroupJId = intent.getStringExtra("GROUP")
        group = if (intentGroupJId != null)
            groupRepository.findGroupByJid(intentGroupJId)
        else
            null
        participantsRecyclerview.adapter = null
        val groupMembersAdapter = GroupMembersAdapter(ParticipantsAdapterCallback())
        val members = groupMemberRepository.getGroupMembers(group?.jid)
        // Removes, in place on the returned list, members who have left and the row whose jid
        // equals the user's own jid.
        val iterator = members.iterator()
        while (iterator.hasNext()) {
            val groupMember = iterator.next()
            if (groupMember.hasLeft != null && groupMember.hasLeft) {
                iterator.remove()
            } else if (groupMember.jid == SaltIMApplication.AppHelper.xmppJid) {
                iterator.remove()
            }
        }

        // The user is added back as a synthetic "you" entry only while the group is active. Its id
        // is the repository's member count plus one, so 4 stored rows give an id of 5.
        if (group!!.joined && !group!!.disbanded && !group!!.removed) {
            val selfGroupMember = GroupMember()
            selfGroupMember.jid = SaltIMApplication.AppHelper.xmppJid
            selfGroupMember.nickname = getString(R.string.you)
            selfGroupMember.group = group
            selfGroupMember.group_id = group!!.id!!
            selfGroupMember.setId(groupMemberRepository.getGroupMembers(group?.jid).size + 1L)
            selfGroupMember.group_jid = group!!.jid
            selfGroupMember.admin = group!!.admin
            members.add(selfGroupMember)
        }

        // Child 0 is the list and child 1 is the empty state.
        participantsViewSwitcher.displayedChild = if (members.size > 0) 0 else 1

        // Sorts a copy by MemberNameComparator, so the local list keeps its order.
        groupMembersAdapter.members = ArrayList(members).sortedWith(MemberNameComparator())
        groupMembersAdapter.notifyDataSetChanged()
        participantsRecyclerview.adapter = groupMembersAdapter

        updateExitDisbandButton()
        updateBurnButton()

        (findViewById<View>(R.id.groupNameLight) as TextView).text = group!!.name

        if (!group!!.disbanded && group!!.joined && !group!!.removed) {
            muteCard.visibility = View.VISIBLE
            editGroup.visibility = View.VISIBLE
        } else {
            muteCard.visibility = View.GONE
            editGroup.visibility = View.GONE
        }

        // Invites are offered only to joined admins while fewer than 75 members are active.
        // Non-admins also lose the edit row here, overriding the visibility set just above.
        if (group!!.joined && countActiveMembers() < 75) {
            if (group!!.admin) {
                inviteToChat.visibility = View.VISIBLE
                editGroup.visibility = View.VISIBLE
                inviteLayout.visibility = View.VISIBLE
            } else {
                editGroup.visibility = View.GONE
                inviteLayout.visibility = View.GONE
            }
        } else {
            inviteLayout.visibility = View.GONE
        }

        val horizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        mediaFeedRecycler.layoutManager = horizontalLayoutManager
        // The attachment query runs on a new HandlerThread, and the adapter is built on the UI
        // thread. The thread quits after posting, and each refresh starts a fresh one.
        val thread =
            HandlerThread("populate-media-feed-conferenceDetailAdapter")
        thread.start()
        Handler(thread.looper).post {
            // The group's newest media become the feed on the main thread.
            val media = groupMediaMessages
            runOnUiThread {
                // The size argument is 96 dp in pixels; at a density of 2.0 that is 192.
                mediaFeedAdapter = MediaFeedAdapter(media, GroupInfoMediaListener(this), (96 * resources.displayMetrics.density).toInt(), fileService)
                mediaFeedRecycler.adapter = mediaFeedAdapter
                refreshMediaFeed()
            }
            thread.quitSafely()
        }

        group?.let {
            // Only admins get the group jid shown.
            if (it.admin) {
                groupIdText.text = it.jid
            }
            invalidateOptionsMenu()
        }
        val muteSettings = resources.getStringArray(R.array.mute_chat_settings_names)
        val muteStatus = group?.jid?.let { muteService.getMuteStatus(it) }
        val duration = muteStatus?.duration
        Timber.d("Current mute duration: $duration")

        // A muted group shows the fourth entry (index 3) of mute_chat_settings_names. Otherwise
        // the name comes from muteService; with no stored status the duration is null and its
        // string "null" is passed.
        val currentMuteSetting = if (group != null && group!!.muted) {
            muteSettings[3]
        } else {
            muteService.getMuteDurationName(duration.toString())
        }

        groupMuteDurationTitle.text = currentMuteSetting
    }

    /**
     * Choosing a duration for a group clears the muted flag and saves it through the group DAO.
     * That way, after the mute status is stored under the jid, the title comes from the duration
     * name.
     */
    override fun onMuteSelected(muteDuration: Long, isGroup: Boolean) {
        if (isGroup) {
            group?.muted = false
            DatabaseManager.getGroupDao().update(group)
        }
        group?.let {
            val key = it.jid
            if (key != null) {
                muteService.setMuteStatus(key, MuteStatus(muteDuration))
                Timber.d("Group jid : $key")
            }
        }
        refreshGroupInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupNameUpdateFailedEvent) {
        // The message is a fixed English string rather than a string resource.
        Toast.makeText(
            applicationContext,
            "Failed to update group name. Please try again!",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Returns true at the first member whose contact exists and has call capability. Unknown
     * contacts are skipped, and an empty member list gives false; each member costs one contact
     * lookup.
     */
    fun hasCallCapableMember(group: Group2): Boolean {
        val members = groupMemberRepository.getGroupMembers(group.jid)
        for (member in members) {
            val contact = contactRepository.findContactByJid(member.jid)
            if (contact != null && contact.hasCallsCapability()) {
                return true
            }
        }
        return false
    }

    /**
     * Gives the members adapter access to this activity instance.
     */
    inner class ParticipantsAdapterCallback { val activity: GroupInfoActivity get() = this@GroupInfoActivity }
}
