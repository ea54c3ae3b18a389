/*
 * Runs the group chat screen on top of InjectingGroupConversationActivity. It resolves `group`
 * from the "EXTRA_JID" extra or saved state and keeps it current through refreshGroup on resume,
 * connection changes and EventBus events, swapping the chat bar for a notice when the group is
 * disbanded, left or the user is removed. With "allow_mentions" on, two watchers on the compose
 * field fill groupViewModel.messages with matching members for mentions_view, and replaceMentions
 * turns "@Name" into member JIDs before sending. Texts and edits go through
 * GroupConversationEventHandler with the group JID as the only recipient. The menu is rebuilt on
 * selection-mode changes and adjusted by updateMenu on connection changes.
 */
package com.fenvotor.saltim.conversation.ui.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.calls2.CallableContactPairs as ConferenceService
import ui.cancelNotification
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.db.GroupMember as GroupParticipant
import com.fenvotor.saltim.db.Message2 as Message
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltEditText
import app.conversation.callbacks.InjectingGroupConversationActivity
import events.ChannelDestroyedEvent
import events.ChannelUpdatedEvent
import events.ContactsChangedEvent
import events.ContactsRosterUpdatedEvent
import events.GroupLeftEvent
import events.GroupNameUpdateFailedEvent
import events.GroupUpdateCompleteEvent
import app.events.BroadcastEvents.EmptyRecipientsEvent
import app.events.BroadcastEvents.MessageContent
import app.events.BroadcastEvents.MessageEditedEvent
import app.events.BroadcastEvents.MessageQueuedEvent
import app.events.BroadcastEvents.MessageReceivedEvent
import app.events.BroadcastEvents.MpopMessageEvent
import extensions.hide
import ui.noRippleClickable
import extensions.show
import ui.showToast
import ui.showToastRes
import app.chat.JidHolder
import imaging.NetworkImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import chat.ext.MessageSession
import conversation.GroupConversationEventHandler
import nameformat.toInitials
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.greendao.query.Query
import app.calls.GroupRepository
import fenvotor.com.saltim.R
import timber.log.Timber
import app.chat2.ChatHelpers as CommonMethods
import java.util.Date
import javax.inject.Inject
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import app.chat2.AudioHelper
import app.files.FileService
import java.io.File

/**
 * Registered as the compose field's GIF listener in onCreate through compose.setGotGIF(this).
 */
class GroupConversationActivity : InjectingGroupConversationActivity(), SaltEditText.GifListener {

    @Inject lateinit var conferenceService: ConferenceService
    @Inject lateinit var groupRepository: GroupRepository

    /**
     * Current group; null until loadGroup or refreshGroup sets it. onCreateOptionsMenu and
     * updateMenu dereference it with !!, so they throw if the menu is built or updated before a
     * group is loaded.
     */
    var group: Group? = null
    /**
     * JID taken by loadGroup from the bundle key "EXTRA_JID". refreshGroup returns without work
     * while it is null, and onPostResume uses it to reset undelivered messages.
     */
    var groupJid: String? = null

    var chatBar: ConstraintLayout? = null
    var disabledBar: LinearLayout? = null
    var noticeBarText: TextView? = null
    var titleTextView: TextView? = null
    lateinit var compose: SaltEditText
    lateinit var cameraShort: ImageView
    var composeLength = 0

    lateinit var mentionsLayout: FrameLayout
    lateinit var mentionsUnreadCount: TextView

    /**
     * Scoped to this activity's ViewModelStore. Its messages list is the mention suggestion list:
     * the watchers fill it, GroupMember rows clear it and mentions_view renders it.
     */
    val groupViewModel: GroupConversationActivityViewModel by viewModels()
    /**
     * Main-looper handler that onResume uses to run refreshTask (updateOnlineStatus) three seconds
     * later; updateSelectionMode removes pending runs of that task.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val refreshTask: Runnable = Runnable { updateOnlineStatus() }
    /**
     * Text up to the cursor as it was before the latest edit. The first watcher writes it and the
     * second compares against it to tell a deletion from an insertion.
     */
    var previousText = ""

    @Composable
    fun GroupMember(member: GroupParticipant) {
        Row(
            modifier = Modifier
                .height(70.dp)
                .fillMaxWidth()
                .background(colorResource(R.color.secondaryLight))
                .noRippleClickable {
                    val text = compose.text
                    if (text != null) {
                        val end = compose.selectionEnd
                        val start = text.subSequence(0, end).lastIndexOf("@")
                        // With no "@" before the cursor the text is left as it is, but the list
                        // below is still cleared.
                        if (start >= 0) {
                            text.replace(start, end, "@${member.displayName} ")
                        }
                    }
                    // mentions_view draws its content only while this list is non-empty, so
                    // clearing it closes the suggestions.
                    groupViewModel.messages.clear()
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.size(16.dp))
                // Members without an image get a filled circle with their initials; its colour
                // depends on isPartnerProfile().
                if (member.image.isNullOrEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .background(
                                colorResource(if (isPartnerProfile()) R.color.accent_envestnet else R.color.accent),
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = member.displayName.toInitials(),
                            color = Color.White,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // The drawable chosen by isPartnerProfile() is passed for all three painter
                    // arguments of NetworkImage.
                    val icon = if (isPartnerProfile()) {
                        R.drawable.ic_conversation_envestnet
                    } else {
                        R.drawable.ic_conversation
                    }
                    val painter = painterResource(icon)
                    NetworkImage(
                        member.image,
                        Modifier.size(50.dp).clip(CircleShape),
                        painterResource(icon),
                        painterResource(icon),
                        painter
                    )
                }
                Spacer(Modifier.size(16.dp))
                // displayName!! throws NullPointerException for a member whose display name is
                // null.
                Text(
                    text = member.displayName!!,
                    color = colorResource(R.color.mainText),
                    fontSize = 16.sp
                )
            }
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        // This method sets no content view, so the lookups below rely on super.onCreate having set
        // the layout.
        super.onCreate(savedInstanceState)

        chatBar = findViewById(R.id.chatbar)
        disabledBar = findViewById(R.id.disabledBar)
        noticeBarText = findViewById(R.id.noticeBarText)
        titleTextView = findViewById(R.id.titleTextView)
        compose = findViewById(R.id.compose)
        // Mention support is wired only when the "allow_mentions" preference is true. Otherwise no
        // watcher is added and mentions_view gets no content.
        if (preferences.getBoolean("allow_mentions", false)) {
            // Registered before the second watcher. Because beforeTextChanged runs before
            // afterTextChanged for an edit, previousText holds the pre-edit text when the second
            // watcher reads it.
            compose.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    if (s != null) {
                        composeLength = s.length
                        val lastQuery = s.subSequence(compose.selectionEnd, composeLength).toString()
                        // selectionEnd is read before the edit is applied, so this is the text
                        // left of the cursor at that moment.
                        previousText = s.subSequence(0, compose.selectionEnd).toString()
                    }
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
            compose.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (!s.isNullOrEmpty()) {
                        // Shorter text before the cursor means characters were removed. If the
                        // word after the last "@" in previousText is exactly a member's display
                        // name, the whole mention is deleted. For example, previousText "hi @John"
                        // (8) backspaced to "hi @Joh" gives mentionName "John" and deletes from 8
                        // - 5 = 3 to the cursor at 7, leaving "hi ".
                        if (previousText.length > s.subSequence(0, compose.selectionEnd).length) {
                            if (previousText.contains("@")) {
                                val mentionName = previousText.split("@").last()
                                if (group != null) {
                                    for (gm in groupMemberRepository.getGroupMembers(group?.jid)) {
                                        // Equal length plus a matching prefix of that length means
                                        // the two strings are equal.
                                        if (mentionName.length == gm.displayName.length && mentionName == gm.displayName.substring(
                                                0,
                                                mentionName.length
                                            )
                                        ) {
                                            // Editing the text here runs both watchers again for
                                            // the new content before this call returns.
                                            compose.text?.delete(
                                                previousText.length - (mentionName.length + 1),
                                                s.subSequence(0, compose.selectionEnd).length
                                            )
                                            // Only the first matching member is handled.
                                            break
                                        }
                                    }
                                }
                            }
                        } else {
                            if (previousText.contains("@")) {
                                val allMentionsWithoutWhiteSpace = previousText.split("@")
                                if (group != null) {
                                    var hasJust1AtSign = false

                                    for (gm in groupMemberRepository.getGroupMembers(group?.jid)) {
                                        val mentionName = gm.displayName
                                        var substringMentionString: String
                                        var substringGroupMemberString: String

                                        if (allMentionsWithoutWhiteSpace.isNotEmpty()) {
                                            val lastParsedMention = allMentionsWithoutWhiteSpace.last()
                                            // previousText ended with "@", so the segment before
                                            // that "@" is checked. If it is as long as the
                                            // member's name, does not end in a space and matches
                                            // the name except for its last character, the flag is
                                            // set and the member loop stops. For example, "@John@"
                                            // splits into ["", "John", ""] and matches John.
                                            if (lastParsedMention == "" && allMentionsWithoutWhiteSpace.size > 1) {
                                                val lastMention =
                                                    allMentionsWithoutWhiteSpace[allMentionsWithoutWhiteSpace.size - 2]
                                                if (lastMention.isNotEmpty() && lastMention.last() != ' ' && lastMention.length == mentionName.length
                                                ) {
                                                    substringMentionString =
                                                        lastMention.substring(0, lastMention.length - 1)
                                                    substringGroupMemberString =
                                                        mentionName.substring(0, lastMention.length - 1)
                                                    hasJust1AtSign =
                                                        substringMentionString == substringGroupMemberString
                                                }
                                                if (hasJust1AtSign) {
                                                    break
                                                }
                                            } else {
                                                // Otherwise the segment after the last "@" must
                                                // start with the member's name; contains()
                                                // guarantees it is long enough for the substring.
                                                // The flag stays set only when text follows the name
                                                // directly with no space: "Johnx" splits around
                                                // "John" into ["", "x"] and keeps it, while "John"
                                                // or "John x" clears it.
                                                if (lastParsedMention.contains(mentionName)) {
                                                    substringMentionString = lastParsedMention.substring(0, mentionName.length)
                                                    hasJust1AtSign = substringMentionString == mentionName
                                                    if (hasJust1AtSign) {
                                                        val splitLastParsedMention =
                                                            lastParsedMention.split(mentionName)
                                                        if (splitLastParsedMention.isNotEmpty()) {
                                                            if (splitLastParsedMention.last().isNotEmpty() && splitLastParsedMention.last()[0] != ' ') {
                                                                break
                                                            } else {
                                                                hasJust1AtSign = false
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Deletes from previousText.length minus the number of
                                    // characters the edit added, up to previousText.length. With
                                    // previousText "hi @Johnx" (9) and one typed character making
                                    // s 10 long, the range is 8 to 9.
                                    if (hasJust1AtSign) {
                                        compose.text?.delete(
                                            previousText.length - (s.length - previousText.length),
                                            previousText.length
                                        )
                                    }
                                }
                            }
                        }
                        // Rebuilds the suggestions from the text left of the cursor after each
                        // non-empty edit. Text ending in "@" lists every member. A partial word
                        // after the last "@" keeps members whose "@displayName" contains it,
                        // ignoring case, so "hi @jo" keeps John. Text without "@" leaves the list
                        // empty. An emptied field skips this block, so the earlier suggestions
                        // stay.
                        val text = compose.text
                        if (text != null) {
                            val txt = text.subSequence(0, compose.selectionEnd).toString()
                            val groupMembers = groupMemberRepository.getGroupMembers(group?.jid)
                            groupViewModel.messages.apply {
                                clear()
                                when {
                                    txt.contains("@") -> {
                                        val messageWithoutWhiteSpace = txt.split("@")
                                        if (messageWithoutWhiteSpace.isNotEmpty() && messageWithoutWhiteSpace.last().isEmpty()) {
                                            addAll(groupMembers)
                                        } else {
                                            val filtered = mutableListOf<GroupParticipant>()
                                            groupMembers.forEach { gm ->
                                                val currentString = "@${gm.displayName}"
                                                if (messageWithoutWhiteSpace.isNotEmpty() && messageWithoutWhiteSpace.last().isNotEmpty() && currentString.contains(
                                                        messageWithoutWhiteSpace.last(),
                                                        true
                                                    )
                                                )
                                                    filtered.add(gm)
                                            }
                                            addAll(filtered)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })

            // Set once. The content reads groupViewModel.messages and shows
            // GroupConversationScaffoldLambda only while the list has entries.
            findViewById<ComposeView>(R.id.mentions_view).setContent {
                val mentions = groupViewModel.messages
                if (mentions.size > 0) {
                    MaterialTheme {
                        GroupConversationScaffoldLambda(mentions, this@GroupConversationActivity)()
                    }
                }
            }
        }
        cameraShort = findViewById(R.id.camera_short)

        // Up navigation is enabled and the custom title view closes the screen on tap.
        // onCreateOptionsMenu later replaces that view with centered_title, whose tap opens
        // GroupInfoActivity instead.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            customView.setOnClickListener {
                onBackPressed()
            }
        }

        compose.setGotGIF(this)

        mentionsLayout = findViewById(R.id.mentionsLayout)
        mentionsUnreadCount = findViewById(R.id.mentions_unread_count)
        // The mentions badge scrolls to the first adapter position whose message still has
        // unreadMention; with none, the tap does nothing.
        mentionsLayout.setOnClickListener {
            val index = conversationAdapter.conversationMessages.indexOfFirst { it.unreadMention }
            if (index >= 0) {
                conversationView.scrollToPosition(index)
            }
        }
    }

    /**
     * currentJid is "" when no group is loaded, so CaptureActivity then gets an empty JID.
     */
    override fun onCameraClick() {
        val intent = Intent(this, CaptureActivity::class.java)
        intent.putExtra("JID", currentJid)
        startActivity(intent)
    }

    /**
     * Posts markVisibleMentionsRead on the compose view 200 ms later instead of acting at once.
     */
    override fun scheduleComposeFocus() {
        compose.postDelayed({ markVisibleMentionsRead() }, 200L)
    }

    /**
     * Empty string while group is null. The event handlers compare incoming group_jid values
     * against it, so nothing is added to the adapter before a group is loaded.
     */
    override val currentJid: String get() {
        return group?.jid ?: ""
    }

    /**
     * Reads "EXTRA_JID" from the given bundle (intent extras or saved state) into groupJid,
     * overwriting it with null when absent, and looks the group up. A missing key or unknown group
     * finishes the activity and returns null, so each caller can trigger finish().
     */
    fun loadGroup(savedInstanceState: Bundle?): Group? {
        groupJid = savedInstanceState?.getString("EXTRA_JID")
        return groupJid?.let { groupRepository.findGroupByJid(it) }
            ?: run {
                finish()
                null
            }
    }

    /**
     * The chooser is closed only while connected. Offline it stays open and the offline_group_send
     * toast is shown.
     */
    override fun hideChooser() {
        if (SaltIMApplication.AppHelper.getInstance().isConnected) {
            super.hideChooser()
        } else {
            Timber.v("XMPP is not connected: Not sending message")
            showToastRes(R.string.offline_group_send)
        }
    }

    /**
     * Burning is refused with a toast when the user was removed from the group or is not joined.
     */
    override fun confirmBurnMessage() {
        if (group?.removed == true || group?.joined == false) {
            Toast.makeText(this, R.string.cannot_burn_messages_in_left_group, Toast.LENGTH_SHORT)
                .show()
        } else {
            super.confirmBurnMessage()
        }
    }

    /**
     * Same membership check as confirmBurnMessage. In an active group only outgoing messages are
     * passed on; incoming ones are ignored without feedback.
     */
    override fun onBurnMessage(msg: Message) {
        if (group?.removed == true || group?.joined == false) {
            Toast.makeText(this, R.string.cannot_burn_messages_in_left_group, Toast.LENGTH_SHORT)
                .show()
        } else if (msg.outgoing) {
            super.onBurnMessage(msg)
        }
    }

    override fun onReplyClicked(msg: Message) {
        Timber.i("Clicked reply group message: $msg")
        super.onReplyClicked(msg)
    }

    /**
     * Rebuilds the stored menu for the new mode by calling onCreateOptionsMenu directly, then
     * cancels pending refreshTask runs on mainHandler. The delayed updateOnlineStatus posted by
     * onCreateOptionsMenu uses a separate Handler and is not removed here.
     */
    override fun updateSelectionMode() {
        super.updateSelectionMode()
        optionsMenu?.let { onCreateOptionsMenu(it) }

        mainHandler.removeCallbacks(refreshTask)
    }

    /**
     * Needs both a uri and a loaded group; otherwise only an error is logged. The chooser is
     * closed on the UI thread and upload progress goes to groupViewModel.onUploadProgress. The
     * result LiveData is observed with this activity as lifecycle owner, so SendFileResultHandler
     * only receives results while the activity is at least started.
     */
    override fun handleAttachment(uri: Uri?) {
        if (uri != null) {
            val currentGroup = group
            if (currentGroup != null) {
                runOnUiThread { toggleChooser() }
                val jid = currentGroup.jid
                groupViewModel.fileService.sendFile(uri, jid, groupViewModel::onUploadProgress)
                    .observe(this, Observer(SendFileResultHandler(this)))
                return
            }
        }
        Timber.e("Cannot send file. Group: $group. uri: $uri")
    }

    override fun forwardSelectedMessages() {
        if (group?.removed == true || group?.joined == false) {
            Toast.makeText(this, R.string.cannot_forward_messages_in_left_group, Toast.LENGTH_SHORT).show()
        } else {
            super.forwardSelectedMessages()
        }
    }

    /**
     * Calls onResume directly after super, so the group, title, notifications and read state are
     * reloaded for the incoming intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onResume()
    }

    /**
     * Passes "" as the JID when no group is loaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data, group?.jid ?: "")
    }

    /**
     * In multi-select mode, Back leaves that mode and rebuilds the menu instead of closing the
     * screen.
     */
    override fun onBackPressed() {
        if (isMultiSelectMode) {
            isMultiSelectMode = !isMultiSelectMode
            updateSelectionMode()
            optionsMenu?.let { onCreateOptionsMenu(it) }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Stores the menu so that updateMenu, refreshGroup and updateSelectionMode can reach it later.
     * It then clears and re-inflates the menu, because this method is also called directly on an
     * existing menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu

        if (isMultiSelectMode) {
            menu.clear()
            menuInflater.inflate(R.menu.menu_multi_mode, menu)
            // canReply is set from group.joined in onPrepareOptionsMenu; when it is false, Reply
            // and Forward are hidden.
            if (!canReply) {
                menu.findItem(R.id.reply)?.isVisible = false
                menu.findItem(R.id.forward)?.isVisible = false
            }
        } else {
            menu.clear()
            menuInflater.inflate(R.menu.menu_toolbar_phone, menu)

            // The call item is hidden unless the preference is enabled and at least one member is
            // call-capable.
            if (!groupViewModel.isPreferenceEnabled() || !hasCallCapableMember()) {
                menu.findItem(R.id.launch_voip_call)?.isVisible = false
            }

            // Each normal-mode build installs a fresh centered_title view, so its avatar, status
            // text and click listener are set again below.
            supportActionBar?.setCustomView(R.layout.centered_title)
            findViewById<TextView>(R.id.onlineStatusView)?.apply {
                text = getString(R.string.tap_for_info)
                setTextColor(ContextCompat.getColor(this@GroupConversationActivity,
                    android.R.color.white))
            }
            supportActionBar?.apply {
                customView?.findViewById<AvatarViewGroup>(R.id.avatar)?.loadAvatar(group)

                // "Tap for info": the title opens the group's details.
                customView?.setOnClickListener {
                    startActivity(Intent(this@GroupConversationActivity, GroupInfoActivity::class.java).putExtra("GROUP", group?.jid))
                }
            }
            // Schedules updateOnlineStatus three seconds later on a new main-looper Handler; every
            // normal-mode menu build adds another such run.
            val randomDelayBeforeTriggering: Long = 3000
            Handler(Looper.getMainLooper()).postDelayed({
                updateOnlineStatus()
            }, randomDelayBeforeTriggering)

            // Adjusts item 0 and the call item for the current connection and group state.
            updateMenu(menu)
        }

        // Runs in both modes and dereferences group with !!, so a menu built before the group
        // loads throws.
        findViewById<TextView>(R.id.titleTextView).text = group!!.name
        return true
    }

    /**
     * Fills onlineStatusView with "You" plus each member's nickname, or their JID when the
     * nickname is null or empty, in random order. With no group only "You" is listed.
     */
    fun updateOnlineStatus() {
        val onlineUsers = mutableListOf<String?>()
        onlineUsers.add(getString(R.string.you))
        group?.let {
            for (member: GroupParticipant in groupMemberRepository.getGroupMembers(it.jid)) {
                if (!member.nickname.isNullOrEmpty()) {
                    onlineUsers.add(member.nickname)
                } else {
                    onlineUsers.add(member.jid)
                }
            }
        }
        // shuffled() returns a new random order on each call, so the order changes on every
        // refresh.
        val shuffledUsers = onlineUsers.shuffled()

        val onlineStatusView = findViewById<TextView>(R.id.onlineStatusView)
        if (onlineStatusView != null) {
            // This is the list's string form, e.g. "[Ann, You, Bo]" for two nicknamed members.
            onlineStatusView.text = "$shuffledUsers"
            onlineStatusView.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        }
    }

    /**
     * Hides the chat bar, shows the disabled bar and picks the notice. Disbanded wins over
     * removedFromTeam, and with neither flag the "you have left" text is used.
     */
    fun showDisabledState(disbanded: Boolean, removedFromTeam: Boolean) {
        chatBar?.hide()
        disabledBar?.show()

        noticeBarText?.text = resources.getString(
            when {
                disbanded -> R.string.gc_disbanded_and_cannot_message
                removedFromTeam -> R.string.gc_removed_and_cannot_message
                else -> R.string.gc_you_have_left_and_cannot_message
            }
        )
    }

    /**
     * Looks the group up on the IO dispatcher and applies the result on the UI thread; when the
     * lookup finds nothing, the current group is kept. A disbanded, unjoined or removed group
     * switches the screen to its disabled state before the menu is updated.
     */
    fun refreshGroup() {
        if (groupJid != null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val found = groupRepository.findGroupByJid(groupJid!!)
                if (found != null) {
                    runOnUiThread {
                        group = found
                        group?.let {
                            // removed is passed as removedFromTeam, so a group that is only
                            // unjoined gets the "you have left" notice.
                            if (it.disbanded || !it.joined || it.removed) {
                                showDisabledState(it.disbanded, it.removed)
                            }
                        }
                        updateMenu(optionsMenu)
                    }
                }
            }
        }
    }

    /**
     * With no menu yet, only a warning is logged. Otherwise the first matching case decides item
     * 0. It is hidden when offline, and hidden when the group is disbanded, unjoined or removed.
     * It gets the call icon and is shown when the preference is on and a member is call-capable.
     * In any other case item 0 keeps its state.
     */
    fun updateMenu(menu: Menu?) {
        menu?.let {
            when {
                !SaltIMApplication.AppHelper.isXmppConnected -> it.getItem(0).isVisible = false
                // group!! throws if this runs while connected before a group is loaded.
                group!!.disbanded || !group!!.joined || group!!.removed -> it.getItem(0).isVisible = false
                groupViewModel.isPreferenceEnabled() -> {
                    if (hasCallCapableMember()) {
                        it.getItem(0).icon = AppCompatResources.getDrawable(this, R.drawable.ic_call_toolbar)
                        it.getItem(0).isVisible = true
                    }
                }
            }
            // Shown only when the preference is on, "allow_groupchat_conference" (default true) is
            // set and a call-capable member exists.
            val groupCallButton = it.findItem(R.id.launch_voip_call)
            groupCallButton?.isVisible =
                groupViewModel.isPreferenceEnabled() && preferences.getBoolean("allow_groupchat_conference", true) && groupViewModel.isPreferenceEnabled() && hasCallCapableMember()
        } ?: run {
            Timber.w("No menu to update yet")
        }
    }

    /**
     * Asks conferenceService which members form callable pairs; with none, a long toast is shown.
     * If only some members can call, a warning toast comes first. The conference then starts with
     * the contact found for each pair's second value, which is looked up as a JID.
     */
    fun showCallOptions() {
        group?.let { group ->
            val members = groupMemberRepository.getGroupMembers(group.jid)
            val callableMembers = conferenceService.getCallableParticipantPairs(HashSet(members))
            if (callableMembers.isNotEmpty()) {
                if (!conferenceService.allHaveCallCapability(HashSet(members))) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.some_users_do_not_support_conf_calls),
                        Toast.LENGTH_LONG
                    ).show()
                }
                CommonMethods.startConference(HashSet(callableMembers.map { contactRepository.findContactByJid(it.second) }), this)
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.all_users_do_not_support_conf_calls),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * For the call item, offline shows a toast. Without the preference or a call-capable member
     * nothing happens, and missing call permissions trigger requestAudioPermissions. Otherwise
     * groups of up to 15 members open showCallOptions, and larger ones, e.g. 16, get a toast. The
     * item is consumed with true in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.launch_voip_call) {
            if (SaltIMApplication.AppHelper.isXmppConnected) {
                if (groupViewModel.isPreferenceEnabled() && hasCallCapableMember()) {
                    if (permissionService.hasAllCallPermissions()) {
                        group?.let { group ->
                            if (groupMemberRepository.getGroupMembers(group.jid).size <= 15) {
                                showCallOptions()
                            } else {
                                showToast("There are too many users in this group to setIdAndConnect a conference call")
                            }
                        }
                    } else {
                        requestAudioPermissions()
                    }
                }
            } else {
                showToastRes(R.string.cannot_perform_while_offline)
            }
            return true
        }
        // Up in multi-select mode only leaves that mode. Otherwise the screen finishes and false
        // is returned without calling super.
        if (item.itemId == android.R.id.home) {
            if (isMultiSelectMode) {
                isMultiSelectMode = !isMultiSelectMode
                updateSelectionMode()
                optionsMenu?.let { onCreateOptionsMenu(it) }
                return true
            } else {
                finish()
            }
            return false
        }
        // Copy works on the single selected message: each member JID in the body becomes "@" plus
        // that member's display name, the reverse of replaceMentions. The clipboard is written
        // only when "allow_text_copy_paste" is true, but multi-select ends either way.
        if (item.itemId == R.id.copy) {
            val selectedIds = singleSelectedMessage
            if (selectedIds != null) {
                val groupMembers = groupMemberRepository.getGroupMembers(group?.jid)
                var replacedBody = selectedIds.body
                for (gm in groupMembers) {
                    if (replacedBody.contains(gm.jid)) {
                        replacedBody = replacedBody.replace(gm.jid, "@${gm.displayName}")
                    }
                }
                val clipboard = groupViewModel.clipboardService
                if (clipboard.preferenceService.getBoolean("allow_text_copy_paste", false)) {
                    val clip = ClipData.newPlainText("msgToCopy", replacedBody)
                    clipboard.clipboardManager.setPrimaryClip(clip)
                }

                isMultiSelectMode = false
                updateSelectionMode()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Half a second after resuming, undelivered messages for groupJid are reset; lifecycleScope
     * cancels the wait if the activity is destroyed first.
     */
    override fun onPostResume() {
        super.onPostResume()
        lifecycleScope.launch {
            delay(500)
            groupJid?.let { jid ->
                groupViewModel.messageStore?.resetUndelivered(jid)
            }
        }
    }

    /**
     * canReply is set from group.joined (false while no group is loaded) before
     * super.onPrepareOptionsMenu runs. The call item is hidden if group conferencing is off, the
     * preference is disabled or no member can call.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        Timber.d("On prepare in group hit")
        canReply = group?.joined == true
        super.onPrepareOptionsMenu(menu)
        if (!preferences.getBoolean("allow_groupchat_conference", true) || !groupViewModel.isPreferenceEnabled() || !hasCallCapableMember()) {
            menu.findItem(R.id.launch_voip_call)?.isVisible = false
        }
        return true
    }

    /**
     * Reloads the group when none is held or the stored one differs from what loadGroup returns,
     * which can mean two lookups. Without a group the activity finishes. Otherwise refreshGroup
     * runs in the background and the header, notifications and read state are updated.
     */
    override fun onResume() {
        super.onResume()
        val localGroup = group
        if (localGroup == null || localGroup != loadGroup(intent.extras)) {
            group = loadGroup(intent.extras)
        }
        group?.let { refreshGroup() } ?: run {
            Timber.w("We no longer have the group for this conversation. Finishing!")
            finish()
            return
        }

        group?.let {
            // Cancels the notification whose id is the group JID's hashCode().
            cancelNotification(it.jid.hashCode())
        }

        group?.let {
            // Also cancels the notification tagged with the group JID under id 3.
            groupViewModel.systemService.getNotificationManager().cancel(it.jid, 3)
        }

        titleTextView?.let {
            it.text = group?.name
            it.show()
        }
        findViewById<TextView>(R.id.onlineStatusView)?.apply {
            text = getString(R.string.tap_for_info)
            setTextColor(ContextCompat.getColor(this@GroupConversationActivity, android.R.color.white)) }

        // Each resume posts another run, and only updateSelectionMode removes pending ones.
        mainHandler.postDelayed(refreshTask, 3000) //update after 3 seconds
        supportActionBar?.apply {
            customView?.findViewById<AvatarViewGroup>(R.id.avatar)?.loadAvatar(group)
        }

        group?.markRead()
    }

    /**
     * Restores group from the JID saved by onSaveInstanceState; a bundle without it finishes the
     * activity.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        group = loadGroup(savedInstanceState)
    }

    /**
     * Stored under the same "EXTRA_JID" key that loadGroup reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("EXTRA_JID", group?.jid)
    }

    /**
     * Re-reads the group and reapplies updateMenu, whose item 0 depends on the XMPP connection.
     */
    override fun onConnectionEstablished() {
        Timber.d("Connection established")
        refreshGroup()
        updateMenu(optionsMenu)
    }

    /**
     * updateMenu hides item 0 while isXmppConnected is false.
     */
    override fun onConnectionLost() {
        Timber.d("Connection lost")
        updateMenu(optionsMenu)
    }

    fun setupHeaderExtras() {}

    override fun onMessageSent() {}

    //region Events
    @Subscribe(priority = 2)
    fun onEvent(msgEvent: MessageReceivedEvent) {
        // Subscribes in EventBus's default posting thread mode at priority 2, which allows
        // cancelEventDelivery: lower-priority subscribers do not get messages for this group.
        // Events without a group_jid return early and so skip markVisibleMentionsRead.
        val msg = msgEvent.message
        if (msg.group_jid == null) {
            return
        }
        if (msg.group_jid == groupJid) {
            EventBus.getDefault().cancelEventDelivery(msgEvent)

            // groupJid can be set while group is still null, so the message is only added when the
            // loaded group matches.
            if (msg.group_jid == currentJid) {
                runOnUiThread {
                    conversationAdapter.addMessage(msg)
                    scrollToBottom()
                }
            }
        }
        // This runs for every group message event, including those for other groups, on the UI
        // thread as it reads the list.
        runOnUiThread { markVisibleMentionsRead() }
    }

    // Show the message field as disabled when the group is disbanded
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChannelDestroyedEvent) {
        group?.let {
            if (event.group.jid == it.jid) {
                showDisabledState(disbanded = true, removedFromTeam = false)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMPopMessageReceived(event: MpopMessageEvent) {
        // Adds the MPop message and scrolls only when it belongs to the loaded group.
        group?.let {
            if (it.jid == event.message.group_jid) {
                conversationAdapter.addMessage(event.message)
                scrollToBottom()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageQueuedEvent) {
        // A queued event without a message is ignored, as are messages for other groups.
        val queuedMessage = event.message ?: return

        if (currentJid != queuedMessage.group_jid) {
            return
        }

        Timber.v("MCache - MessageQueued Calling populate for ${queuedMessage.correlation_id}")
        conversationAdapter.addMessage(queuedMessage)
        scrollToBottom()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupLeftEvent) {
        // Re-reads the group so that a left group switches to the disabled notice.
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChannelUpdatedEvent) {
        Timber.i("Group update event")
        // Events for other groups are ignored. For this group the adapter is reloaded from
        // pendingMessagesList, a database query on the main thread, before the group is refreshed.
        if (event.group.jid != group?.jid) {
            return
        }
        conversationAdapter.setMessages(pendingMessagesList)
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContactsChangedEvent) {
        // Holds whether the adapter had any item, not the isMultiSelectMode value.
        val multiSelectWasEnabled = conversationAdapter.itemCount > 0
        if (group != null && event.jid != null) {
            if (event.jid == this.group!!.jid) {
                // The list is emptied before it is refilled and the selection is cleared;
                // multi-select is then left and the menu invalidated if the adapter was non-empty.
                conversationAdapter.setMessages(emptyList())
                conversationAdapter.setMessages(pendingMessagesList)
                conversationAdapter.selectedMessageSet.clear()
                if (multiSelectWasEnabled) {
                    this.isMultiSelectMode = false
                    invalidateOptionsMenu()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EmptyRecipientsEvent) {
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupNameUpdateFailedEvent) {
        showToast("Failed to update group name. Please try again!")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupUpdateCompleteEvent) {
        Timber.i("Group update complete event")
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ContactsRosterUpdatedEvent) {
        Timber.i("Roster update event")
        conversationAdapter.setMessages(pendingMessagesList)
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(event: MessageEditedEvent) {
        // sendEdit posts this event itself before sending. The full adapter refresh is posted to
        // the RecyclerView's message queue.
        Timber.i("Editing message null? ${event.message == null}")
        if (event.message != null) {
            conversationView.post { conversationAdapter.notifyDataSetChanged() }
        }
    }

    /**
     * Position of the first unread message. It finds the oldest incoming, non-event message of the
     * group with no read_time, then walks all group messages counting one position per new
     * correlation id; ids A, A, B, C with C unread give index 2. It returns null with no group or
     * no unread message. It also returns null when the unread message's correlation id appeared
     * earlier, since such rows are skipped before the id check.
     */
    override val initialScrollPosition: Int? get() {
        val jid = group?.jid ?: return null
        val messageDao = messageRepository.messageDao
        val firstUnread = messageDao.queryBuilder().run {
            where(MessageDao.Properties.Group_jid.eq(jid))
            where(MessageDao.Properties.Group_event.eq(false))
            where(MessageDao.Properties.Outgoing.eq(false))
            where(MessageDao.Properties.Read_time.isNull())
            orderAsc(MessageDao.Properties.Sent_time)
            limit(1)
            list()
        }
        if (firstUnread != null && firstUnread.isNotEmpty()) {
            // This query sets no order, so positions follow the database's default row order.
            val messages = messageDao.queryBuilder().run {
                where(MessageDao.Properties.Group_jid.eq(jid))
                list()
            }
            // Messages sharing a correlation id take a single position
            val seenCorrelationIds = ArrayList<String>()
            var index = 0
            for (msg in messages) {
                if (seenCorrelationIds.contains(msg.correlation_id)) {
                    continue
                }
                if (msg.id == firstUnread[0].id) {
                    return index
                }
                seenCorrelationIds.add(msg.correlation_id)
                index++
            }
        }
        return null
    }

    /**
     * Uses the intent's "EXTRA_JID" rather than groupJid. It counts messages still flagged
     * unreadMention and shows the badge with that number, or hides the badge when there are none
     * or no messages.
     */
    fun refreshMessages() {
        val jid = intent.extras?.getString("EXTRA_JID")
        val messages = if (jid != null) groupViewModel.getGroupMessages(jid) else null
        if (!messages.isNullOrEmpty()) {
            runOnUiThread {
                val unreadMentions = messages.count { it.unreadMention }
                if (unreadMentions > 0) {
                    mentionsUnreadCount.text = unreadMentions.toString()
                    mentionsLayout.show()
                } else {
                    mentionsLayout.hide()
                }
            }
        } else {
            runOnUiThread { mentionsLayout.hide() }
        }
    }

    /**
     * Adapter contents. With MPop enabled, a raw query returns one row per correlation id of this
     * group, ordered by composed_time, or by created_time where that is null. Otherwise the
     * repository's group messages are used. An empty list is returned while no group is loaded.
     */
    override val pendingMessagesList: List<Message> get() {
        var messages: List<Message> = emptyList()
        if (preferences.isMPopEnabled()) {
            group?.let {
                val repository = messageRepository
                val composedTime = MessageDao.Properties.Composed_time
                // Group.getSelectBuilder supplies the leading SELECT part, and the COUNT(*) column
                // is appended after it.
                val query = Group.getSelectBuilder()
                    .append(" , COUNT(*)")
                    .append(" FROM MESSAGE")
                    .append(" WHERE ${MessageDao.Properties.Group_jid.columnName} = ?")
                    .append(" GROUP BY ${MessageDao.Properties.Correlation_id.columnName}")
                    .append(" ORDER BY CASE ")
                    .append("WHEN ${composedTime.columnName} IS NULL THEN ${MessageDao.Properties.Created_time.columnName}")
                    .append(" ELSE ${composedTime.columnName} END")
                    .toString()
                // The group JID binds the single "?" placeholder.
                messages = Query.internalCreate(repository.messageDao, query, arrayOf<Any?>(it.jid)).list()
            }
        } else {
            group?.let {
                messages = messageRepository.getGroupMessages(it.jid)
            }
        }
        return messages
    }
    //endregion

    fun hasCallCapableMember(): Boolean {
        val currentGroup = group ?: return false
        for (member in groupViewModel.groupMemberRepository!!.getGroupMembers(currentGroup.jid)) {
            val contact = groupViewModel.contactStore?.findContactByJid(member.jid)
            if (contact != null && contact.hasCallsCapability()) {
                return true
            }
        }
        return false
    }

    /**
     * Hands the image URI to CameraActivity marked as a GIF not taken with the camera, with the
     * group JID as the contact JID.
     */
    override fun onAttachmentRequested(imageUri: Uri) {
        val intent = Intent(this, CameraActivity::class.java)
            .putExtra("IMAGE", imageUri)
            .putExtra("IS_GIF", true)
            .putExtra("EXTRA_CONTACT_JID", group?.jid)
            .putExtra("TAKEN_VIA_CAMERA", false)
        startActivity(intent)
    }

    /**
     * Opens the system photo picker for images and videos and closes the chooser.
     */
    override fun onGalleryClick() {
        val pickVisualMediaRequest = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        pickMediaLauncher.launch(pickVisualMediaRequest)
        toggleChooser()
    }

    /**
     * An empty edit leaves edit mode open. Text equal to the stored body is not sent, but the edit
     * is cancelled anyway. Text containing "@" has its mentions replaced first. The comparison
     * uses the text as it was before mention replacement.
     */
    override fun submitEdit() {
        val trimmed = compose.text.toString().trim()
        if (trimmed.isNotEmpty()) {
            editingMessage?.run {
                if (trimmed != this.body) {
                    if (trimmed.contains("@")) {
                        sendEdit(replaceMentions(trimmed).trim(), this)
                    } else {
                        sendEdit(trimmed, this)
                    }
                }
            }
            cancelEdit()
        }
    }

    /**
     * The edit carries a MessageSession stamped with the ISO-formatted current time, plus the
     * original message's correlation id. MessageEditedEvent is posted locally with the original
     * message before GroupConversationEventHandler runs.
     */
    override fun sendEdit(editedMessage: String, editMsg: Message) {
        val session = MessageSession()
        session.editedTime = CommonMethods.formatIsoDate(Date())

        val ncl = ArrayList<String?>()
        ncl.add(group?.jid)

        val msgCorrelationID = editMsg.correlation_id

        // Broadcast locally
        EventBus.getDefault().post(MessageEditedEvent(editMsg))

        GroupConversationEventHandler(groupViewModel)(
            MessageContent(
                ncl, editedMessage, null, session, null, null, null, null, null, false,
                null, null, null, null, false, null, msgCorrelationID, false, null
            )
        )
    }

    /**
     * When a reply is pending, its reply id is taken and cleared, and the attachment and camera
     * buttons are shown again. The id goes into MessageContent alongside the text and dite.
     */
    override fun sendMessage(message: String, dite: Boolean) {
        val ncl = ArrayList<String?>()
        ncl.add(group?.jid)

        val pendingText = if (replyService.isReplying()) {
            replyService.replyId.also {
                replyService.replyId = null
                attachmentLayout.visibility = View.VISIBLE
                cameraShort.visibility = View.VISIBLE
            }
        } else null

        GroupConversationEventHandler(groupViewModel)(
            MessageContent(
                ncl, message, null, null, null, null, null, null, null, false,
                null, null, null, pendingText, false, null, null, dite, null
            )
        )
    }

    fun replaceMentions(message: String): String {
        // Replace mention names with JIDs before sending
        var mentionsString = message
        if (preferences.getBoolean("allow_mentions", false)) {
            val groupMembers = groupMemberRepository.getGroupMembers(group?.jid)
            for (gm in groupMembers) {
                mentionsString = mentionsString.replace(" @${gm.displayName}", " ${gm.jid}") //if with white space
                mentionsString = mentionsString.replace("@${gm.displayName}", " ${gm.jid}") //if no white space
            }
            val owner = "@" + JidHolder.instance.jidUser
            val sender = JidHolder.getMyJid()
            mentionsString = mentionsString.replace(owner, sender)   //Handle your own mentions
        }
        return mentionsString
    }

    /**
     * Offline, nothing is sent and a toast is shown. A blank field is ignored. Otherwise the
     * trimmed text is sent, with mentions replaced when it contains "@", and the field and reply
     * preview are cleared.
     */
    override fun sendTrimmedMessage(dite: Boolean) {
        if (SaltIMApplication.AppHelper.getInstance().isConnected) {
            val trimmed = compose.text.toString().trim()
            if (trimmed.isNotEmpty()) {
                if (trimmed.contains("@")) {
                    sendMessage(replaceMentions(trimmed).trim(), dite)
                } else {
                    sendMessage(trimmed, dite)
                }
                compose.setText("")
                hideReplyPreview()
            }
        } else {
            Timber.v("XMPP is not connected: Not sending message")
            showToastRes(R.string.offline_group_send)
        }
    }

    /**
     * With a position, the view scrolls to it even when it is outside the adapter's range. Without
     * one, it scrolls to the bottom only when onlyIfAtEnd is true.
     */
    override fun scrollToMessage(position: Int?, onlyIfAtEnd: Boolean) {
        position?.let { pos ->
            val adapter = conversationAdapter
            if (pos in adapter.conversationMessages.indices) {
                // Only a message at a valid index is highlighted.
                adapter.highlightedMessage = adapter.conversationMessages[pos]
            }
            runOnUiThread { conversationView.scrollToPosition(pos) }
        } ?: run {
            if (onlyIfAtEnd) {
                runOnUiThread { scrollToBottom() }
            }
        }
    }

    /**
     * When scrolling stops with the last item fully visible, userScrolling is cleared and the
     * move-to-new button is hidden; dragging sets userScrolling. Each scroll step outside
     * multi-select shows the button and lets updateMoveToNewVisibility decide. Every scroll step
     * also marks visible mentions read and hides the chooser.
     */
    override fun setupScrollListener() {
        conversationView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val adapter = conversationAdapter
                        if (conversationLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1 &&
                            conversationLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                            userScrolling = false
                            moveToNewMessage.hide()
                        }
                        updateMoveToNewVisibility()
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> userScrolling = true
                    else -> Unit
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!this@GroupConversationActivity.isMultiSelectMode) {
                    moveToNewMessage.show()
                    updateMoveToNewVisibility()
                }
                markVisibleMentionsRead()
                chooserView.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Only with "allow_mentions" on, this clears unreadMention on each visible adapter message
     * that has it and saves each change with update(). The view-model query only gates the loop on
     * the group having messages. refreshMessages runs in all cases to update the badge.
     */
    fun markVisibleMentionsRead() {
        if (preferences.getBoolean("allow_mentions", false)) {
            val messages = group?.let { groupViewModel.getGroupMessages(it.jid) }
            if (!messages.isNullOrEmpty()) {
                var position = conversationLayoutManager.findFirstVisibleItemPosition()
                val lastVisibleItem = conversationLayoutManager.findLastVisibleItemPosition()

                val msgs = conversationAdapter.conversationMessages

                // is visible
                while (position in 0..lastVisibleItem && position < msgs.size) {
                    if (msgs[position].unreadMention) {
                        msgs[position].unreadMention = false
                        msgs[position].update()    //DB Update
                    }
                    position++
                }
            }
        }
        refreshMessages()
    }

    companion object {
        /**
         * Puts the room JID under "EXTRA_JID", the key loadGroup reads from intent.extras.
         */
        fun newIntent(context: Context, roomJid: String): Intent {
            return Intent(context, GroupConversationActivity::class.java).putExtra("EXTRA_JID", roomJid)
        }
    }

    /**
     * Observer for file send results. On every result, null included, it first deletes the audio
     * file named by AudioHelper.fileName from filesDir if that file exists, then scrolls to the
     * bottom. Only TOO_LARGE also shows a toast.
     */
    class SendFileResultHandler(private val activity: AbstractConversationActivity) :
            (FileService.SendResult?) -> Unit {
        override fun invoke(fileSendResult: FileService.SendResult?) {
            //Try and delete the audioMessageFile if it was created and not used.
            if (AudioHelper.fileName != null) {
                val file = File(SaltIMApplication.getInstance().applicationContext.filesDir, AudioHelper.fileName)
                if (file.exists()) {
                    if (file.delete()) Timber.d("Deleted unused audio message file")
                    else Timber.d("Failed to delete unused ")
                } else {
                    Timber.w("No unused audio file to delete as it doesn't exist")
                }
            }

            when (fileSendResult) {
                null -> {
                    activity.scrollToBottom()
                    Timber.i("[SEND-FILE] File sent state is null")
                }
                FileService.SendResult.SUCCESS -> {
                    // File has been sent successfully.
                    activity.scrollToBottom()
                    Timber.i("[SEND-FILE] File sent successfully")
                }
                FileService.SendResult.FAILED -> {
                    // File has failed to send.
                    activity.scrollToBottom()
                    Timber.i("[SEND-FILE] File failed to send")
                }
                FileService.SendResult.TOO_LARGE -> {
                    activity.scrollToBottom()
                    // File failed to send as it's too large.
                    activity.showToastRes(R.string.file_too_large)
                    Timber.i("[SEND-FILE] File failed to send. File too large")
                }
            }
        }
    }

    /**
     * Returns the activity's default ViewModel factory on each call, like the top-level class of
     * the same name.
     */
    class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) :
            Function0<ViewModelProvider.Factory> {
        override fun invoke(): ViewModelProvider.Factory {
            return activity.defaultViewModelProviderFactory
        }
    }

    /**
     * Returns the activity's ViewModelStore on each call.
     */
    class ActivityViewModelStoreProvider(private val activity: ComponentActivity) :
            Function0<ViewModelStore> {
        override fun invoke(): ViewModelStore {
            return activity.viewModelStore
        }
    }

    /**
     * Returns the activity's default CreationExtras on each call.
     */
    class ActivityCreationExtrasProvider(private val activity: ComponentActivity) :
            Function0<CreationExtras> {
        override fun invoke(): CreationExtras {
            return activity.defaultViewModelCreationExtras
        }
    }
}
