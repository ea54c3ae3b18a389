package com.fenvotor.saltim.conversation.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import app.chat2.ChatHelpers
import app.conversation.callbacks.CameraPermissionAction
import app.conversation.callbacks.GalleryPermissionAction
import app.conversation.callbacks.InjectingSingleConversationActivity
import app.conversation.callbacks.NewMessageRunnable
import app.conversation.callbacks.OptionClickListener
import app.conversation.callbacks.ToolbarClickListener
import app.dialogs2.PermissionDialog
import app.events.BroadcastEvents.ComposingEvent
import app.events.BroadcastEvents.MessageQueuedEvent
import app.events.BroadcastEvents.MessageReceivedEvent
import app.events.BroadcastEvents.TypingEvent
import app.ui.datetime.RelativeDateFormatter
import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel
import com.fenvotor.saltim.db.Message2 as Message
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import conversation.ExpiryTimerTask
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import ui.cancelNotification
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * The one-to-one conversation with the contact whose jid comes as EXTRA_JID.
 */
class SingleConversationActivity : InjectingSingleConversationActivity() {

    /** Set by the object graph. */
    lateinit var fileCache: RelativeDateFormatter

    val singleViewModel: SingleConversationActivityViewModel by viewModels()

    var contactJid: String? = null

    /** Messages that arrived while the user was scrolled up. */
    var unreadCount = 0

    override val currentJid: String
        get() = contactJid ?: ""

    /** No message to jump to: the conversation opens at its newest message. */
    override val initialScrollPosition: Int?
        get() = null

    /** As in the group screen: without a position the list goes to its end (a no-op while empty). */
    override fun scrollToMessage(msgPosition: Int?, smoothScroll: Boolean) {
        if (msgPosition != null) {
            super.scrollToMessage(msgPosition, smoothScroll)
        } else if (smoothScroll) {
            scrollToBottom()
        }
    }

    override val pendingMessagesList: List<Message>
        get() = messageRepository.getMessagesForJid(currentJid)

    override fun onCreate(savedInstanceState: Bundle?) {
        contactJid = intent.getStringExtra("EXTRA_JID") ?: savedInstanceState?.getString("EXTRA_JID")
        super.onCreate(savedInstanceState)
        if (contactJid == null) {
            Timber.w("No contact for this conversation. Finishing!")
            finish()
            return
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        showContactTitle()
        // The contact sees this user typing: the composing state goes out at most once until
        // ExpiryTimerTask allows the next.
        composeEditText.doAfterTextChanged { text ->
            if (!text.isNullOrBlank() && singleViewModel.active) {
                singleViewModel.active = false
                EventBus.getDefault().post(ComposingEvent(currentJid))
                (singleViewModel.timer ?: Timer(true).also { singleViewModel.timer = it }).schedule(ExpiryTimerTask(singleViewModel), TYPING_MILLIS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        cancelNotification(currentJid.hashCode())
        setActionBarTitle(contactRepository.getDisplayName(currentJid) ?: currentJid)
    }

    /**
     * The contact's title, as outside a selection: the centred title (multi-select leaves the
     * start-aligned one with the selected count) with the contact's name and avatar, tapped for
     * the contact's info. The centred title already shown is kept, with its online or typing line.
     */
    private fun showContactTitle() {
        val actionBar = supportActionBar ?: return
        if (actionBar.customView?.findViewById<TextView>(R.id.onlineStatusView) == null) {
            actionBar.setCustomView(R.layout.centered_title)
        }
        actionBar.customView?.setOnClickListener(ToolbarClickListener(this, 0))
        actionBar.customView?.findViewById<AvatarViewGroup>(R.id.avatar)?.loadContact(contactRepository.getContact(currentJid))
        setActionBarTitle(contactRepository.getDisplayName(currentJid) ?: currentJid)
    }

    /** As in the group screen: the menu is rebuilt for the new mode, so leaving a selection brings back the chat's title and menu. */
    override fun updateSelectionMode() {
        super.updateSelectionMode()
        optionsMenu?.let { onCreateOptionsMenu(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("EXTRA_JID", contactJid)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menu.clear()
        if (isMultiSelectMode) {
            menuInflater.inflate(R.menu.menu_multi_mode, menu)
        } else {
            menuInflater.inflate(R.menu.menu_toolbar_phone, menu)
            showContactTitle()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && isMultiSelectMode) {
            isMultiSelectMode = false
            updateSelectionMode()
            invalidateOptionsMenu()
            return true
        }
        // As the contact screen's call buttons: the call starts once the call permissions are held.
        if (item.itemId == R.id.launch_voip_call || item.itemId == R.id.launch_video_call) {
            if (permissionService.hasAllCallPermissions()) {
                contactRepository.getContact(currentJid)?.let { ChatHelpers.startCall2(this, it, item.itemId == R.id.launch_video_call) }
            } else {
                requestAudioPermissions()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (isMultiSelectMode) {
            isMultiSelectMode = false
            updateSelectionMode()
            invalidateOptionsMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data, currentJid)
    }

    /** The camera opens once it may be used; otherwise the permission is explained first. */
    override fun onCameraClick() {
        if (permissionService.hasCameraPermission()) {
            appDataHolder.setPaused(true)
            startActivity(Intent(this, CaptureActivity::class.java).putExtra("JID", currentJid))
        } else {
            PermissionDialog.Launcher.show(this, arrayListOf("CAMERA"), CameraPermissionAction(this))
        }
    }

    /** The photo and video picker opens once the gallery may be read. */
    override fun onGalleryClick() {
        if (!permissionService.hasImagePermission()) {
            PermissionDialog.Launcher.show(this, arrayListOf("GALLERY_STORAGE"), GalleryPermissionAction(this))
        } else {
            appDataHolder.setPaused(true)
            pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            toggleChooser()
        }
    }

    override fun onLocationClick() {
        OptionClickListener(this, 0).onClick(chooserView)
    }

    override fun onMessageSent() {
        updateAfterSend()
    }

    override fun handleAttachment(uri: Uri?) {
        if (uri == null || contactJid == null) {
            Timber.e("Cannot send file. Contact: $contactJid. uri: $uri")
            return
        }
        runOnUiThread { toggleChooser() }
        fileService.sendFile(uri, currentJid, {}).observe(this, Observer(GroupConversationActivity.SendFileResultHandler(this)))
    }

    /** The contact has just written, so they are shown as online. */
    fun showUserAvailable() {
        supportActionBar?.subtitle = getString(R.string.online)
        findViewById<TextView>(R.id.onlineStatusView)?.text = getString(R.string.online)
    }

    fun openContactInfo() {
        startActivity(Intent(this, ContactInfoActivity::class.java).putExtra("CONTACT", currentJid))
    }

    /** Shows the newest message. */
    fun updateAfterSend() {
        scrollToBottom()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageReceivedEvent) {
        val message = event.message
        if (message.group_jid == null && message.related_jid == currentJid) {
            NewMessageRunnable(this, message).run()
        }
    }

    /** The contact is typing: the title says so until they have been quiet for a while. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TypingEvent) {
        if (event.jid != currentJid) return
        findViewById<TextView>(R.id.onlineStatusView)?.text = getString(R.string.typing)
        singleViewModel.idleTimer?.cancel()
        singleViewModel.idleTimer = Timer(true).apply { schedule(timerTask { runOnUiThread { showUserAvailable() } }, TYPING_MILLIS) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageQueuedEvent) {
        val message = event.message ?: return
        if (message.group_jid == null && message.related_jid == currentJid) {
            conversationAdapter.addMessage(message)
            scrollToBottom()
        }
    }

    companion object {
        /** How long a composing state stands, both ways. */
        const val TYPING_MILLIS = 5000L
    }
}
