/*
 * Lets the user pick contacts or groups and sends them either a shared text or one file, chosen by
 * the extras of the launching intent. Typing in the toolbar search narrows the adapter's list, and
 * the adapter keeps the selected recipient ids. Tapping send loops over those ids, building one
 * file message or one text message per recipient. Each message goes to OutgoingVelvatorHandler
 * when that preference is on, and otherwise is posted on EventBus. Upload events then come back
 * through EventBus, counting uploads until every recipient has one, or closing the screen on the
 * first failure.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.clans.fab.FloatingActionButton
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.main.MainActivity

import app.chat.broadcast.ChatAdapter
import app.chat.broadcast.SelectableContactAdapter
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.files.FileService
import app.groupchat.RecipientResolver
import app.groupinfo.dialogs.SaltBaseActivity
import app.groupinfo.dialogs.ShareMode
import app.groupinfo.dialogs.ShortLinkCallback
import ui.forward.ForwardTextViewFactory as TextViewFactory
import app.velvator.OutgoingVelvatorHandler
import app.messages.MessageRepository
import app.profile.AppConfig
import app.conversation.callbacks.DelayedAction
import app.device.PreferenceService
import okhttp3.OkHttpClient
import okhttp3.Request
import app.events.BroadcastEvents.MessageContent

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.UUID

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import fenvotor.com.saltim.R

import timber.log.Timber

/**
 * Receives clicks for the send button and also implements
 * SelectableContactAdapter.SelectionListener, whose two callbacks only log.
 */
class SendFileActivity : SaltBaseActivity(),  View.OnClickListener, SelectableContactAdapter.SelectionListener  {
    override fun onSelectionChanged() { Timber.d("contacts selected changed") }
    override fun onMaxReached(maxCount: Int) { Timber.d("max contacts selected") }

    @Inject lateinit var messageRepository: MessageRepository

    @Inject lateinit var contactRepository: ContactRepository

    @Inject lateinit var groupRepository: GroupRepository

    @Inject lateinit var preferenceService: PreferenceService

    @Inject lateinit var fileService: FileService

    @Inject lateinit var groupChatService: RecipientResolver

    @Inject lateinit var outgoingVelvatorHandler: OutgoingVelvatorHandler

    /**
     * Counts AttachmentUploading events since the last onResume; it is compared with the number of
     * selected recipients to decide when the send has finished.
     */
    private var uploadedAttachmentCount = INITIAL_VALUE
    private lateinit var contactSelectorAdapter: ChatAdapter
    private lateinit var sendButton: FloatingActionButton
    private lateinit var contactList: RecyclerView
    private lateinit var selectedParticipantsTextSwitcherLayout: LinearLayout
    private lateinit var selectedParticipantsTextSwitcher: TextSwitcher
    private lateinit var selectedParticipantsString: String
    /**
     * Path of the file to send in FILE mode. It is read with !! on send, so FILE mode relies on it
     * being set in onCreate.
     */
    private var filePath: String? = null
    var sharedText: String? = null
    /**
     * Set only in onCreate from the intent extras; as a lateinit, it must have been assigned
     * before the send button's handler reads it.
     */
    private lateinit var shareMode: ShareMode

    companion object {
        private const val INITIAL_VALUE = 0
    }

    /**
     * Builds the screen and reads the intent. The adapter is created last, and later code reads
     * its selectedContacts and getAllContacts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_file_in)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowTitleEnabled(false)
        }

        selectedParticipantsTextSwitcherLayout = findViewById<LinearLayout>(R.id.selected_participants_text_switcher_layout)
        // Only for one specific profile name, the selected-participants bar gets a white
        // background.
        if (AppConfig.getProfileName() == "ENVESTNET") selectedParticipantsTextSwitcherLayout.setBackgroundColor(getColor(R.color.white))

        selectedParticipantsTextSwitcher = findViewById<TextSwitcher>(R.id.selected_participants_text_switcher)
        selectedParticipantsString = getString(R.string.selected_participants)

        // The check stops a second registration of the same subscriber, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // If we are launched with FILE_PATH_TO_SEND start with shareMode = FILE, if TEXT start with shareMode = TEXT
        if (intent?.getStringExtra(Intent.EXTRA_TEXT) != null) {
            // EXTRA_TEXT is checked first, so an intent carrying both extras is handled as TEXT
            // and the file path is ignored.
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            shareMode = ShareMode.TEXT
        }else {
            if (intent?.getStringExtra("FILE_PATH_TO_SEND") != null) {
                filePath = intent?.getStringExtra("FILE_PATH_TO_SEND")
                shareMode = ShareMode.FILE
            }
        }

        selectedParticipantsTextSwitcher.setFactory(TextViewFactory(this))
        // The counter starts at zero; the selection listener rewrites it as "label (n)" whenever
        // the selection changes.
        selectedParticipantsTextSwitcher.setText("$selectedParticipantsString (0)")

        sendButton = findViewById<FloatingActionButton>(R.id.send_button)
        sendButton.setOnClickListener(this)
        sendButton.setImageDrawable(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_send_into
            )
        )

        contactList = findViewById(R.id.contact_list)
        contactList.layoutManager = LinearLayoutManager(this)

        // The adapter gets the repositories and the resolver and holds both the full list and the
        // selected ids used by search and send.
        contactSelectorAdapter = ChatAdapter(
                this,
                null,
                contactRepository,
                groupRepository,
                messageRepository,
                groupChatService
        )
        contactSelectorAdapter.contactSelectionListener = selectionListener
        contactList.adapter = contactSelectorAdapter
    }

    /**
     * Refreshes the "label (n)" counter from the adapter's current selection size on every
     * selection change.
     */
    private val selectionListener = object : ChatAdapter.ContactSelectionChangeListener {
        override fun onContactSelectionChanged() {
            Timber.d("Do something")
            selectedParticipantsTextSwitcher.setText("$selectedParticipantsString (${contactSelectorAdapter.selectedContacts.size})")
        }
    }

    /**
     * Builds the search action on each menu creation, replacing any earlier items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menuInflater.inflate(R.menu.menu_toolbar_contact_select, menu)
        val search = menu.findItem(R.id.menu_search)
        // The cast throws if the search item has no SearchView as its action view.
        val searchView = search?.actionView as SearchView
        searchView.findViewById<ImageView>(androidx.biometric.R.id.search_close_btn)
            .setImageResource(R.drawable.ic_clear)
        val searchEditText =
            searchView.findViewById<EditText>(androidx.biometric.R.id.search_src_text)
        searchEditText.setTextColor(resources.getColor(R.color.white))
        searchEditText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // Reaches the query text field by fixed child positions inside the SearchView. Each cast
        // throws ClassCastException if the widget's internal layout differs.
        val searchTextView =
            searchView.getChildAt(0)
                .let {
                    it as LinearLayout
                }
                .getChildAt(2)
                .let {
                    it as LinearLayout
                }.getChildAt(1).let {
                    it as LinearLayout
                }.getChildAt(0).let {
                    it as SearchView.SearchAutoComplete
                }
        // Set the search hint programmatically.
        searchTextView.hint = getString(R.string.search) + "..."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Filters on every keystroke and returns false, so the default handling still runs.
            override fun onQueryTextChange(s: String): Boolean {
                // Collects each Contact or Group2 whose lowercased name contains the lowercased
                // query. For example, query "an" matches both "Anna" and "Dan". Items with a null
                // or empty name are never included.
                val searchedContactList = ArrayList<Any?>()
                for (`object` in contactSelectorAdapter.getAllContacts()) {
                    when (`object`) {
                        is Contact -> {
                            if (`object`.getName() != null && `object`.getName().length > 0) {
                                if (`object`.getName().lowercase(Locale.getDefault())
                                        .startsWith(s.lowercase(Locale.getDefault()))
                                    || `object`.getName().lowercase(Locale.getDefault())
                                        .contains(s.lowercase(Locale.getDefault()))
                                ) {
                                    if (!searchedContactList.contains(`object`)) {
                                        searchedContactList.add(`object`)
                                    }
                                } else {
                                    if (searchedContactList.contains(`object`))
                                        searchedContactList.remove(`object`)
                                }
                            }
                        }
                        is Group2 -> {
                            if (`object`.getName() != null && `object`.getName().length > 0) {
                                if (`object`.getName().lowercase(Locale.getDefault())
                                        .startsWith(s.lowercase(Locale.getDefault()))
                                    || `object`.getName().lowercase(Locale.getDefault())
                                        .contains(s.lowercase(Locale.getDefault()))
                                ) {
                                    if (!searchedContactList.contains(`object`)) {
                                        searchedContactList.add(`object`)
                                    }
                                } else {
                                    if (searchedContactList.contains(`object`))
                                        searchedContactList.remove(`object`)
                                }
                            }
                        }
                    }
                }

                // When nothing matches, the full list is shown again instead of an empty one. An
                // empty query matches every named item, since any string contains "".
                if (!searchedContactList.isEmpty()) {
                    contactSelectorAdapter.updateItems(searchedContactList)
                    contactSelectorAdapter.notifyDataSetChanged()
                } else {
                    contactSelectorAdapter.updateItems(contactSelectorAdapter.getAllContacts())
                    contactSelectorAdapter.notifyDataSetChanged()
                }

                return false
            }
        })

        return true
    }

    /**
     * Unregisters only if registered, matching the guarded register in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Resets the upload counter each time the screen resumes, so counts from an earlier send do
     * not carry over.
     */
    override fun onResume() {
        super.onResume()
        uploadedAttachmentCount = INITIAL_VALUE
    }

    /**
     * Any upload failure closes the screen. onClick also posts this event itself when a file
     * cannot be prepared, so local errors close it too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused", "UNUSED_PARAMETER")
    fun onAttachmentUploadFailed(event: AttachmentEvents.AttachmentUploadFail){
        Timber.w("Failed to upload attachment; this will be retried later.")
        finish()
    }

    /**
     * Called once per recipient whose upload starts. With 3 selected recipients, the third event
     * reaches 3 >= 3, deletes the source file and navigates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused", "UNUSED_PARAMETER")
    fun onAttachmentUploading(event : AttachmentEvents.AttachmentUploading){
        ++uploadedAttachmentCount
        val size = contactSelectorAdapter.selectedContacts.size
        Timber.d("$uploadedAttachmentCount of $size uploading.")

        if (uploadedAttachmentCount >= size) {
            // The delete result is logged only. A null filePath, as in TEXT mode, is logged as a
            // failed delete.
            if (filePath?.let { File(it).delete() } == true)
                Timber.d("Successfully deleted $filePath.")
            else Timber.w("Failed to delete $filePath.")

            navigateAfterSend()
        }
    }

    /**
     * Chooses where to go after sending. More than one recipient opens MainActivity, exactly one
     * opens that conversation, and none opens nothing. In every case a DelayedAction is then
     * posted.
     */
    fun navigateAfterSend(){
        val size = contactSelectorAdapter.selectedContacts.size
        when {
            // If there is more than 1 selected, go to MainActivity
            size > 1 -> startActivity(Intent(this, MainActivity::class.java))
            size == 1 -> if (contactSelectorAdapter.selectedContacts.isNotEmpty()) {
                contactSelectorAdapter.selectedContacts.single().let { userJid ->
                    // A heuristic that determines whether user clicked on group chat or simple chat
                    if (userJid.isNotEmpty()) {
                        // When isPlainJid returns true the id is opened in
                        // GroupConversationActivity; otherwise it is opened in
                        // SingleConversationActivity. Both receive it as EXTRA_JID.
                        if (RecipientResolver.isPlainJid(userJid))
                            startActivity(
                                Intent(
                                    this,
                                    GroupConversationActivity::class.java
                                ).putExtra(
                                    "EXTRA_JID",
                                    userJid
                                )
                            )
                        else startActivity(
                            Intent(this, SingleConversationActivity::class.java).putExtra(
                                "EXTRA_JID",
                                userJid
                            )
                        )
                    }
                }
            }
        }
        // Runs the DelayedAction on the main thread 1000 ms later, whichever branch ran above.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(DelayedAction(this, 2), 1000)
    }

    /**
     * Sends sharedText to a single recipient by wrapping the uid in a one-element list.
     */
    fun sendTextTo(uid: String) {
        val recipients = ArrayList<String>()
        recipients.add(uid)
        // Uses the same routing as file sends: the Velvator handler when that preference is on,
        // otherwise an EventBus post.
        if (preferenceService.isVelvatorEnabled) outgoingVelvatorHandler.OnSendRequest(
            MessageContent(
                recipients,
                sharedText,
            )
        )
        else EventBus.getDefault().post(
            MessageContent(
                recipients,
                sharedText,
            )
        )
    }

     /** Handle all the user interactions with views here */
    override fun onClick(view: View?) {
        // Only the send button is handled; other views fall through the when and do nothing.
        when (view?.id) {
            R.id.send_button  -> {
                // With no recipient selected, nothing happens, and the window and button stay
                // usable.
                if (contactSelectorAdapter.selectedContacts.isEmpty()) return
                // Don't let the user touch anything while the files are being sent.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                // Neither the touch block nor the disabled button is undone here; the screen is
                // left by navigation or by finish() on failure.
                view?.isEnabled = false

                for((index, contact) in contactSelectorAdapter.selectedContacts.withIndex()) {
                    // Progress is the share of recipients handled so far. With 3 recipients it is
                    // set to 33, 66 and then 100.
                    sendButton.setProgress((index+1) * 100 / contactSelectorAdapter.selectedContacts.size, true)
                    // Contact value will be Uid
                    when(shareMode) {
                        ShareMode.FILE -> {
                            // The file is read, checked and encrypted again for each recipient,
                            // each time with a new key.
                            val uri = Uri.fromFile(File(filePath!!))
                            Timber.v("ALEX-FILE -> Sending file from uri %s", uri)
                            // Each failure path below posts AttachmentUploadFail and sets content
                            // to null, so nothing is sent to this recipient. Later ?. assignments
                            // then do nothing.
                            var content : MessageContent.MessageContentBuilder? = MessageContent.MessageContentBuilder()
                            if (uri == null) {
                                Timber.d("File Uri is null, will not send.")
                                Toast.makeText(this, "File Uri is null, will not send.", Toast.LENGTH_SHORT).show()
                                EventBus.getDefault().post(AttachmentEvents.AttachmentUploadFail(10))
                                content = null
                            } else {
                                val mimeType = fileService.getMimeType(uri)
                                if (mimeType == null) {
                                    Timber.d("Cannot resolve file type, will not send.")
                                    Toast.makeText(this, "Cannot resolve file type, will not send.", Toast.LENGTH_SHORT).show()

                                    EventBus.getDefault().post(AttachmentEvents.AttachmentUploadFail(10))
                                    content = null
                                } else {
                                    // 3ga files are sent as audio/3gpp.
                                    content?.mimeType = if (mimeType.contains("3ga")) "audio/3gpp" else mimeType
                                    // The size is checked before reading, so an oversized file is
                                    // never loaded. The byte count is checked again after reading;
                                    // a null read is treated like a too-large file.
                                    val bytes = if (fileService.getFileSize(uri) > FileService.MAX_SEND_SIZE) null else AttachmentUtils.bytesFromUri(uri)
                                    if (bytes != null && bytes.size <= FileService.MAX_SEND_SIZE) {
                                        Timber.d("File details -- Size: ${bytes.size} bytes Type: ${fileService.getMimeType(uri)}")
                                        val fileName = AttachmentUtils.getFileName(uri)
                                        val fileKey = AttachmentUtils.generateKey()
                                        // The displayed file name is the real name with a fixed
                                        // marker string removed; it also becomes the attachment
                                        // name.
                                        val fileNameWithoutGUID = fileName?.replace("temp999007111", "")
                                        val localPath : String?
                                        if (fileNameWithoutGUID != null && fileNameWithoutGUID.contains(".")) {
                                            // The extension is taken from the full name starting
                                            // at its first dot, so "report.final.pdf" gives
                                            // ".final.pdf".
                                            localPath = fileService.encryptStream(
                                                ByteArrayInputStream(bytes),
                                                AttachmentUtils.getFileName(uri)!!
                                                    .substring(AttachmentUtils.getFileName(uri)!!.indexOf(".")),
                                                fileKey!!)
                                        } else {
                                            // No extension: name the encrypted file with a UUID
                                            localPath = fileService.encryptStream(
                                                ByteArrayInputStream(bytes),
                                                UUID.randomUUID().toString(),
                                                fileKey!!)
                                        }
                                        // A null path from encryption is treated as a failed
                                        // upload for this recipient.
                                        if (localPath == null) {
                                            EventBus.getDefault().post(AttachmentEvents.AttachmentUploadFail(10))
                                            content = null
                                        }
                                        content?.toJid = contact
                                        content?.text = ""
                                        content?.uri = uri
                                        content?.localPath = localPath
                                        var thumbnailString: String? = null
                                        // For video types, a thumbnail is made from the encrypted
                                        // local file and stored as Base64. If none can be made,
                                        // the attachment is sent without one.
                                        if (fileService.isVideoMime(mimeType)) {
                                            val thumbnail = localPath?.let {
                                                ThumbnailUtils.createVideoThumbnail(it, 1)
                                            }
                                            if (thumbnail != null) {
                                                thumbnailString = AttachmentUtils.bitmapToBase64(thumbnail)
                                            } else {
                                                Timber.v("thumb is null")
                                            }
                                        }
                                        // The attachment carries the recipient, the new key, the
                                        // MIME type before the 3ga mapping, the optional thumbnail
                                        // and the cleaned file name.
                                        val attachment =
                                            AttachmentEx(contact, fileKey, null, mimeType, 0L, thumbnailString, fileNameWithoutGUID)
                                        content?.attachment = attachment
                                        content?.fileName = fileNameWithoutGUID
                                    } else {
                                        Timber.d("File is too large, will not send.")
                                        Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_SHORT).show()
                                        EventBus.getDefault().post(AttachmentEvents.AttachmentUploadFail(10))
                                        content = null
                                    }
                                }
                            }
                            // Only a builder that survived every check is built and sent.
                            if (content != null) {
                                if (preferenceService.isVelvatorEnabled)
                                    outgoingVelvatorHandler.OnSendRequest(content.build())
                                else EventBus.getDefault().post(content.build())
                            }

                        }
                        ShareMode.TEXT -> {
                            // Shared text containing a maps short-link domain is not sent here. An
                            // HTTP request is made, and ShortLinkCallback handles this recipient
                            // when the response arrives.
                            if (sharedText?.contains("maps.app.goo") == true) {
                                // Google Maps short link: request it and send from the callback
                                val dialog = OkHttpClient()
                                // Create request and send it.
                                val sharedUrl = sharedText!!
                                val url = "http" + sharedUrl.substringAfter("http", sharedUrl)
                                val request = Request.Builder()
                                request.url(url)
                                val call = dialog.newCall(request.build())
                                // The callback gets this activity and the recipient id, so sending
                                // and any later step happen there, not in this loop.
                                val callback = ShortLinkCallback(this, contact)
                                call.enqueue(callback)
                            } else {
                                // Not a Google Maps link, so just send the shared text
                                sendTextTo(contact)
                                // Navigation runs once, after the last recipient in the loop. On
                                // the short-link path this loop does not navigate.
                                if (index == contactSelectorAdapter.selectedContacts.size - 1) navigateAfterSend()

                            }
                        }
                    }

                }
            }
        }
    }

}
