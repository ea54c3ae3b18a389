/*
 * Lets a group admin compose a new broadcast post or edit a stored one: a headline, a body, a
 * severity chosen from the group's own levels, and an attachment. onCreate binds the views and
 * fills the severity spinner through refreshSeverityLevels. When the intent carries EXTRA_MSG_IDS,
 * onCreate also loads the stored message into the fields. Picked media comes back through
 * onActivityResult, is shown by AttachmentAdapter, and is later encrypted by sendBroadcast and
 * packed with the message into a BroadcastMessageEvent posted on EventBus. The fields pickedUri,
 * initialUri, attachmentPath, attachmentKey and attachmentName are shared by these steps and
 * decide which files sendBroadcast, clearAttachments and onStop delete. EventBus subscribers send
 * the user home or close the screen when the group disappears or admin rights are lost.
 */
package com.fenvotor.saltim.ui.activities

import actions.PostClickListener
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.BroadcastMessageService
import app.chat.JidHolder
import callbacks.MediaPermissionCallback
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.AttachmentDao
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.ui.custom.IconTextButton
import com.fenvotor.saltim.ui.custom.SaltEditText
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.ui.viewmodel.NewBroadcastPostActivityViewModel
import dagger.hilt.android.AndroidEntryPoint
import app.dialogs2.PermissionDialog
import events.AdminChangedEvent
import app.events.BroadcastEvents
import events.ChannelDestroyedEvent
import events.ChannelUpdatedEvent
import events.GroupChangedEvent
import ui.showToastRes
import app.files.FileService
import app.lifecycle.GlideProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import app.chat2.HideKeyboardTask
import app.tasks2.AttachmentLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permission.PermissionChecker
import app.calls.AttachmentRepository
import app.calls.GroupRepository
import fenvotor.com.saltim.R
import app.groupinfo.dialogs.AnswerClickListener
import com.fenvotor.saltim.ui.activities.BaseActivity
import screens.CameraPermissionCallback
import screens.CameraResultCallback
import screens.FilesClickListener
import screens.GalleryClickListener
import screens.LocationClickListener
import app.groupinfo.dialogs.MuteCardClickListener
import screens.PhotoVideoClickListener
import screens.SeverityTouchListener
import screens.StoragePermissionCallback
import screens.UpdatePostClickListener
import timber.log.Timber

/**
 * Also serves as the severity spinner's item-selected and focus listener, so the dropdown arrow
 * can be turned back whichever way the list closes.
 */
@AndroidEntryPoint
class NewBroadcastPostActivity : BaseActivity(),
    AdapterView.OnItemSelectedListener,
    View.OnFocusChangeListener {

    @Inject
    lateinit var fileService: FileService

    @Inject
    lateinit var attachmentRepository: AttachmentRepository

    @Inject
    lateinit var groupRepository: GroupRepository

    @Inject
    lateinit var broadcastMessageService: BroadcastMessageService

    @Inject
    lateinit var permissionService: PermissionChecker

    val viewModel by viewModels<NewBroadcastPostActivityViewModel>()

    /**
     * The attachment currently chosen. onActivityResult sets it from the picker or camera result,
     * and sendBroadcast rewrites it to the file actually sent, or null when nothing is attached.
     */
    var pickedUri: Uri? = null
    /**
     * sendBroadcast compares it with the first adapter uri. On an update, an equal uri means the
     * stored attachment is reused instead of encrypted again. onStop never deletes a picked file
     * equal to it.
     */
    var initialUri: Uri? = null
    /**
     * Path of the encrypted file that is sent. It stays empty until sendBroadcast fills it or
     * copies it from the stored Attachment.
     */
    var attachmentPath = ""
    /**
     * Key from AttachmentUtils.generateKey, used for both encryptStream and decryptFile in
     * sendBroadcast, or copied from the stored Attachment when that is reused.
     */
    var attachmentKey = ""
    var attachmentName = ""
    /**
     * Id of the edited message, read from EXTRA_MSG_IDS. It is -1 when the extra is absent.
     */
    var messageId: Long = -1
    /**
     * Compared in bytes with fileService.getFileSize. 100000000 is decimal megabytes, so a
     * 104857600-byte (100 MiB) file is already rejected.
     */
    val maxFileSize = 100000000 //100 MB

    /**
     * Localized labels of the group's levels, in the group's order. The spinner position indexes
     * this array directly, so it is rebuilt together with the spinner adapter. Slots for unknown
     * level codes stay null.
     */
    lateinit var severityLevels: Array<String?>

    /**
     * True while the arrow is turned to 180 degrees. onWindowFocusChanged reads it to turn the
     * arrow back.
     */
    var isSeverityExpanded: Boolean = false

    /**
     * Activity result launchers must be registered before the activity reaches STARTED, which is
     * why these are field initializers rather than being created on click.
     */
    val cameraPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), CameraPermissionCallback(this))

    val mediaPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MediaPermissionCallback(this))

    val storagePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), StoragePermissionCallback(this))
    /**
     * Created in onCreate. sendBroadcast dereferences it with !!, so posting may only happen after
     * onCreate.
     */
    var attachmentAdapter: AttachmentAdapter? = null
    lateinit var toolbar: Toolbar
    lateinit var addButton: ImageButton
    lateinit var etTitle: SaltEditText
    lateinit var etBody: SaltEditText
    lateinit var cameraButton: ImageButton
    lateinit var postButton: LinearLayout
    lateinit var severitySpinner: Spinner
    lateinit var severityArrow: ImageView
    lateinit var postLayout: LinearLayout
    lateinit var chooser: LinearLayout
    lateinit var photoVideoButton: IconTextButton
    lateinit var galleryButton: IconTextButton
    lateinit var locationButton: IconTextButton
    lateinit var filesButton: IconTextButton
    lateinit var attachmentRecycler: RecyclerView


    /** The progress shown while a post is being prepared. */
    var hudProgress: AlertDialog? = null

    /**
     * Builds a plain message dialog and stores it in hudProgress. Each call overwrites the
     * reference, so hidePleaseWait dismisses only the most recently shown dialog.
     */
    fun showHudProgress(activity: BaseActivity, label: String, cancelable: Boolean, indeterminateOnly: Boolean) {
        hudProgress = AlertDialog.Builder(activity).setMessage(label).setCancelable(cancelable).show()
    }

    /** The progress shown while a stored attachment is read back for editing. */
    fun showPleaseWait() = showHudProgress(this, getString(R.string.adding_post), false, false)

    /**
     * Does nothing when no dialog has been shown yet.
     */
    fun hidePleaseWait() {
        hudProgress?.dismiss()
    }

    /**
     * Hides the entire [chooser]
     */
    fun hideChooser() {
        chooser.visibility = View.GONE
    }

    /**
     * Closes the chooser first. With camera permission it starts capture for the group jid from
     * the intent; otherwise it shows the permission dialog and leaves the next step to
     * CameraResultCallback. onPermissionsResult calls back into this method for request 103 once
     * the permission is granted.
     */
    fun onCameraClicked() {
        hideChooser()
        val bundle = intent.extras
        val answerJid = bundle?.getString("EXTRA_JID")
        if (permissionService.hasCameraPermission()) {
            startCapture(answerJid)
        } else {
            PermissionDialog.Launcher.show(
                this,
                arrayListOf("CAMERA"),
                CameraResultCallback(this)
            )
        }
    }

    /**
     * Sets the application flag before leaving for the external picker. The picked uri returns
     * with request code 11, and onActivityResult stores data.data from it as pickedUri.
     */
    fun openGallery() {
        SaltIMApplication.isRequestingMedia = true
        hideChooser()

        val intent = Intent().apply {
            type = "image/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 11)
    }

    /**
     * Get the severity levels from the Group and show them in the severity spinner.
     */
    fun refreshSeverityLevels() {

        //Save the currently selected index.
        val initialSelected = severitySpinner.selectedItemPosition

        //Get the Group
        val groupJid = intent.getStringExtra("EXTRA_JID")
        // group is null when the intent has no EXTRA_JID or the repository finds no such group.
        val group = if (groupJid != null) groupRepository.getGroup(groupJid) else null

        //Get the updated severity level titles
        val openSeverityLevels = group?.severity_levelsAsArray
        // One slot per level code. The loop below fills the slots by position, and any code other
        // than the three known ones leaves its slot null.
        severityLevels = openSeverityLevels?.let { arrayOfNulls<String>(it.size) }!!
        // Example: codes [ANNOUNCEMENT, WARNING, ALERT] become the information, warning and alert
        // labels in that order. indexOf returns the first match, so a repeated code fills only its
        // first slot.
        openSeverityLevels.forEach {
            when (it) {
                "WARNING" -> severityLevels[openSeverityLevels.indexOf(it)] = getString(R.string.warning)
                "ALERT" -> severityLevels[openSeverityLevels.indexOf(it)] = getString(R.string.alert)
                "ANNOUNCEMENT" -> severityLevels[openSeverityLevels.indexOf(it)] = getString(R.string.information)
            }
        }

        //Reset the severity spinner adapter.
        severitySpinner.apply {
            adapter = null
            adapter =
                SeverityLevelAdapter(layoutInflater, this@NewBroadcastPostActivity, severityLevels, broadcastMessageService)
            (adapter as ArrayAdapter<*>).notifyDataSetChanged()
            // The old position is restored only if it still exists. For example, position 2 with
            // two levels keeps whatever selection the spinner chose for the new adapter.
            if (initialSelected < adapter.count)
                setSelection(initialSelected)
        }
    }

    /**
     * Send the Broadcast message. This includes setting up and analysing the [Attachment]
     * before the [BroadcastMessage] is posted as an event.
     */
    fun sendBroadcast(type: String) {

        // Posted to the main looper so the dialog is shown on the UI thread wherever sendBroadcast
        // is called from. Both early returns below dismiss it the same way before leaving.
        Handler(Looper.getMainLooper()).post {
            showHudProgress(
                this@NewBroadcastPostActivity,
                getString(R.string.adding_post), false, false
            )
        }

        // Built from the form fields. For an update, the stored message is loaded and its
        // correlationId is carried over into the new message.
        val broadcastMessage = BroadcastMessage()
        var attachment: Attachment?
        var previousBroadcastMessage: BroadcastMessage? = null
        broadcastMessage.apply {
            createdAt = Date()
            outgoing = true
            headline = etTitle.text.toString().trim()
            description = etBody.text.toString().trim()
            groupJid = intent.extras?.getString("EXTRA_JID")
            this.type = type
            // The type is lowercased before comparing, so "Update" and "UPDATE" both take the edit
            // path.
            if (type.lowercase(Locale.getDefault()) == "update") {
                messageId = intent.extras?.getLong("EXTRA_MSG_IDS") ?: -1L
                // previousBroadcastMessage may stay null when no stored message matches. The later
                // reads of it go through ?. and its attachment_id is checked before the !!
                // dereferences.
                previousBroadcastMessage = DatabaseManager.getBroadcastMessageDao().load(messageId)
                correlationId = previousBroadcastMessage?.correlationId
            }
            sender = JidHolder.getFullJid()
            sender_name = JidHolder.getDisplayName()

            //Get the severity level based on selection.
            val severityLevel = severityLevels[severitySpinner.selectedItemPosition]?.uppercase(Locale.getDefault())
            // The chosen label is turned back into a number by comparing uppercased localized
            // strings: alert gives 2, warning 1, information 0. A null label from an unknown level
            // code, or any other string, also gives 0.
            severity = when (severityLevel) {
                viewModel.resourceProvider.getString(R.string.alert).uppercase(Locale.getDefault()) -> 2
                viewModel.resourceProvider.getString(R.string.warning).uppercase(Locale.getDefault()) -> 1
                viewModel.resourceProvider.getString(R.string.information).uppercase(Locale.getDefault()) -> 0
                else -> 0
            }
            Timber.v("User selected ${broadcastMessageService.getSeverityName(severity)} severity")
        }
        @Suppress("DEPRECATION")
        when {
            // Only the first uri in the adapter is sent.
            attachmentAdapter!!.uris.isNotEmpty() -> {
                // An edit with the attachment unchanged: the stored Attachment's path and key are
                // reused, and pickedUri points at its encrypted file, so nothing is encrypted
                // again.
                if (type.lowercase(Locale.getDefault()) == "update" && attachmentAdapter!!.uris[0] == initialUri) {
                    //Maintain current file.
                    attachment = previousBroadcastMessage?.attachment_id?.let { attachmentRepository.getAttachment(it) }
                    if (attachment != null) {
                        attachmentPath = attachment.local_path
                        attachmentKey = attachment.key
                    }
                    pickedUri = Uri.fromFile(File(attachmentPath))
                } else {
                    // A new or replaced attachment. Its bytes are read fully into memory,
                    // encrypted under a fresh key, and a thumbnail is attempted.
                    val newUri = attachmentAdapter!!.uris[0]
                    val contentType = fileService.getMimeType(newUri)
                    pickedUri = newUri
                    //Check whether the picked file is the stored attachment
                    val fileUri: Uri? =
                        if (previousBroadcastMessage?.attachment_id != null) {
                            val oldAttachment = attachmentRepository.getAttachment(previousBroadcastMessage?.attachment_id!!)
                            Uri.fromFile(File(oldAttachment!!.local_path))
                        } else {
                            null
                        }
                    // The display name is kept from the stored attachment only when the picked uri
                    // equals that attachment's file uri. Otherwise the name comes from the uri, or
                    // is empty when it cannot be found.
                    attachmentName = if (previousBroadcastMessage?.attachment_id != null && pickedUri == fileUri) {
                        attachment = attachmentRepository.getAttachment(previousBroadcastMessage?.attachment_id!!)
                        attachment!!.display_name
                    } else {
                        AttachmentUtils.getFileName(newUri) ?: ""
                    }
                    val bytes = AttachmentUtils.bytesFromUri(newUri)
                    if (bytes == null || bytes.isEmpty()) {
                        //We can't send the file if we have no bytes!
                        Toast.makeText(this, getString(R.string.no_server_connection), Toast.LENGTH_SHORT).show()
                        Handler(Looper.getMainLooper()).post { hidePleaseWait() }
                        return
                    }
                    attachmentKey = AttachmentUtils.generateKey()
                    // The extension starts at the first dot, so "report.final.pdf" passes
                    // ".final.pdf", while a name without a dot is passed whole. A null result from
                    // encryptStream becomes an empty path.
                    attachmentPath = if (attachmentName.contains(".")) {
                        val inputExtension = attachmentName.substring(attachmentName.indexOf("."))
                        fileService.encryptStream(ByteArrayInputStream(bytes), inputExtension, attachmentKey) ?: ""
                    } else {
                        fileService.encryptStream(ByteArrayInputStream(bytes), attachmentName, attachmentKey) ?: ""
                    }
                    // thumbFile holds a decrypted copy only while the thumbnail is built. The
                    // finally block deletes it even after an exception, and any exception is only
                    // logged, so the send carries on.
                    var thumbFile: File? = null
                    try {
                        val path = pickedUri?.path
                        if (path != null) {

                            when {
                                // For a video, a decrypted copy is made from pickedUri's path with
                                // the new key, and the platform builds a MINI_KIND thumbnail from
                                // that copy.
                                AttachmentUtils.isVideo(contentType) -> {
                                    thumbFile = fileService.decryptFile(path, attachmentKey)
                                    if (pickedUri?.path != null) {
                                        ThumbnailUtils.createVideoThumbnail(thumbFile!!.path, MediaStore.Images.Thumbnails.MINI_KIND)
                                    }
                                }

                                fileService.isImageMime(contentType) -> {
                                    GlideProvider.with(
                                        SaltIMApplication.getInstance().applicationContext
                                    )
                                        .asBitmap()
                                        .submit(200, 200)
                                    thumbFile!!
                                }

                                fileService.isDocument(contentType) -> {
                                    thumbFile!!
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        Timber.d("Caught an exception trying to create thumbnail")
                    } finally {
                        thumbFile?.delete()
                    }
                }
            }
            else -> {
                // The list is empty. On an update where the stored message had an attachment, its
                // Attachment row, its encrypted file and the message's link to it are all removed,
                // so the edit goes out with no attachment.
                pickedUri = null
                if (type.lowercase(Locale.getDefault()) == "update" && initialUri != null) {
                    messageId = intent.extras?.getLong("EXTRA_MSG_IDS") ?: -1L
                    val storedMessage = DatabaseManager.getBroadcastMessageDao().load(messageId)

                    //Delete the previous Attachment because it has been removed from the view.
                    if (storedMessage.hasAttachment()) {
                        // Looked up by id with unique(), which expects at most one matching row.
                        val storedAttachment = DatabaseManager.getAttachmentDao().queryBuilder()
                            .where(AttachmentDao.Properties.Id.eq(storedMessage.attachment_id)).unique()
                        Timber.d("Deleting attachment with id %s", storedAttachment.id)
                        DatabaseManager.getAttachmentDao().delete(storedAttachment)
                        //Delete the encrypted file.
                        File(storedAttachment.local_path).delete()
                        storedMessage.attachment_id = null
                        storedMessage.update()

                        //Also null the local values.
                        pickedUri = null
                        attachmentName = ""
                        attachmentPath = ""
                        attachmentKey = ""
                        broadcastMessage.attachment_id = null
                    }
                }
            }
        }
        // The size check runs after encryption. When the file is too large, the encrypted copy is
        // deleted unless pickedUri already points at it, which keeps a reused stored attachment,
        // and nothing is posted.
        pickedUri?.let {
            if (fileService.getFileSize(it) > maxFileSize) {
                Handler(Looper.getMainLooper()).post {
                    hudProgress?.dismiss()
                }
                if (it != Uri.fromFile(File(attachmentPath))) File(attachmentPath).delete()
                showToastRes(R.string.file_too_large)
                return
            }
        }

        // The event carries the message together with the picked uri, display name, encrypted path
        // and key, so a subscriber has everything needed to handle the attachment.
        val event = BroadcastEvents.BroadcastMessageEvent(broadcastMessage, pickedUri, attachmentName, attachmentPath, attachmentKey)
        EventBus.getDefault().post(event)

        // When a different file was sent, fileService.deleteFile is asked to remove the original
        // stored attachment's uri.
        initialUri?.let {
            if (pickedUri != it) {
                fileService.deleteFile(it)
            }
        }

        // The keyboard is hidden 100 ms later through the layout's own handler queue. Then the
        // dialog is dismissed and the activity finishes.
        postLayout.let { it.postDelayed(HideKeyboardTask(this, it), 100) }
        Handler(Looper.getMainLooper()).post { hidePleaseWait() }
        finish()
    }

    /**
     * Records the state first, then animates from the arrow's current angle to 180 (open) or 0
     * (closed) over 300 ms. A call made mid-turn therefore starts from the angle reached so far
     * rather than jumping.
     */
    fun setSeverityArrowRotated(isRotated: Boolean) {
        isSeverityExpanded = isRotated
        val to = if (isRotated) 180f else 0f
        ValueAnimator.ofFloat(severityArrow.rotation, to).apply {
            addUpdateListener { animation ->
                severityArrow.rotation = animation.animatedValue as Float
            }
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * The result returns with request code 102. onActivityResult takes extra_video_uri when
     * present and extra_image_uri otherwise.
     */
    fun startCapture(answerJid: String?) {
        SaltIMApplication.isRequestingMedia = true
        val intent = Intent(this, CaptureActivity::class.java)
        intent.putExtra("RETURN_RESULT", true)
        intent.putExtra("JID", answerJid)
        startActivityForResult(intent, 102)
    }

    /**
     * The screen takes no action when the connection comes or goes.
     */
    override fun onConnectionEstablished() {

    }

    override fun onConnectionLost() {

    }

    override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 103 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onCameraClicked()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_broadcast_post)

        // View lookups
        toolbar = findViewById(R.id.toolbar)
        addButton = findViewById(R.id.add_button)
        etTitle = findViewById(R.id.etTitle)
        etBody = findViewById(R.id.etBody)
        cameraButton = findViewById(R.id.camera_button)
        postButton = findViewById(R.id.post_button)
        severitySpinner = findViewById(R.id.severity_spinner)
        severityArrow = findViewById(R.id.severity_arrow)
        postLayout = findViewById(R.id.postLayout)
        chooser = findViewById(R.id.chooser)
        photoVideoButton = findViewById(R.id.photo_video_button)
        galleryButton = findViewById(R.id.gallery_button)
        locationButton = findViewById(R.id.location_button)
        filesButton = findViewById(R.id.files_button)
        attachmentRecycler = findViewById(R.id.attachment_recycler)

        // Creates the view model early
        viewModel.resourceProvider.getString(R.string.alert)

        if ("fenvotor.com.saltim".equals("com.dp.communicator", ignoreCase = true)) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        etTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //Provide a message saying that we only allow Title Strings up to 24 characters in length.
                s?.let { s1 ->
                    if (s1.length == 24) {
                        // The toast fires only when the length is exactly 24, so it appears when
                        // the title reaches that length, not on every keystroke.
                        Toast.makeText(this@NewBroadcastPostActivity, getString(R.string.bc_title_limit), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        })

        // Add opens or closes the attachment chooser.
        addButton.setOnClickListener { chooser.visibility = if (chooser.visibility == View.VISIBLE) View.GONE else View.VISIBLE }

        // Each button delegates to a listener object that receives this activity. In edit mode,
        // postButton's listener is replaced further below.
        cameraButton.setOnClickListener(AnswerClickListener(this, 1))
        photoVideoButton.setOnClickListener(PhotoVideoClickListener(this, 0))
        locationButton.setOnClickListener(LocationClickListener(this, 0))
        galleryButton.setOnClickListener(GalleryClickListener(this))
        filesButton.setOnClickListener(FilesClickListener(this))
        postButton.setOnClickListener(PostClickListener(this, 2))
        // The adapter starts empty. onActivityResult replaces its contents with each newly picked
        // uri.
        val adapter = AttachmentAdapter(arrayListOf(), fileService)
        attachmentAdapter = adapter
        attachmentRecycler.adapter = adapter
        attachmentRecycler.layoutManager = LinearLayoutManager(this)

        // Listening for both focus and item selection lets the arrow reset however the dropdown is
        // closed.
        severitySpinner.onFocusChangeListener = this
        severitySpinner.onItemSelectedListener = this
        severitySpinner.setOnTouchListener(
            SeverityTouchListener(
                this
            )
        )

        //Get the Group that the user is broadcasting to.
        refreshSeverityLevels()

        //Check if this is an edit operation.
        if (intent.extras != null && intent.extras!!.containsKey("EXTRA_MSG_IDS")) {
            findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.edit_post)

            //Load the message being edited
            messageId = intent.extras?.getLong("EXTRA_MSG_IDS") ?: -1L
            // load returns null for an unknown id, which is why the field updates below go through
            // message?.
            val message = DatabaseManager.getBroadcastMessageDao().load(messageId)

            //Update fields
            message?.apply {
                etTitle.setText(message.headline)
                etBody.setText(message.description)
                // The stored severity number is matched to its label's position in the group's
                // level order.
                val severityLabel = getString(when (message.severity) { 2 -> R.string.alert; 1 -> R.string.warning; else -> R.string.information })
                // Example: with the group order [ALERT, WARNING, ANNOUNCEMENT] and a stored
                // severity of 1, position 1 is selected. A label missing from the list gives -1,
                // which is raised to 0.
                severitySpinner.setSelection(severityLevels.indexOf(severityLabel).coerceAtLeast(0))

                //Handle stored attachment
                if (hasAttachment()) {
                    // The stored attachment is loaded on a short-lived background thread.
                    // quitSafely still lets the already posted AttachmentLoader run before the
                    // looper stops.
                    val attachmentHandler = HandlerThread("setup-attachment")
                    attachmentHandler.start()
                    val handler = Handler(attachmentHandler.looper)
                    handler.post(AttachmentLoader(1, this, this@NewBroadcastPostActivity))
                    attachmentHandler.quitSafely()
                }
            }
            // In edit mode the post button uses UpdatePostClickListener instead of the
            // PostClickListener set above.
            postButton.setOnClickListener(UpdatePostClickListener(this))
        }
    }

    /**
     * If the group no longer exists, the user is sent home. If the user is no longer an admin, the
     * screen finishes. In both non-missing cases the severity levels are then refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: GroupChangedEvent) {
        val bundle = intent.extras
        val groupJid = bundle?.getString("EXTRA_JID")
        val group = if (groupJid != null) groupRepository.getGroup(groupJid) else null
        if (group == null) {
            // CLEAR_TOP brings back an existing MainActivity in the task and removes the
            // activities above it.
            val homeIntent = Intent(this, MainActivity::class.java)
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(homeIntent)
            return
        }
        if (group != null && !group.admin) {
            finish()
        }
        refreshSeverityLevels()
    }

    /**
     * Goes home when the group is gone; otherwise it rebuilds the spinner from the group's current
     * levels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ChannelUpdatedEvent) {
        val bundle = intent.extras
        val groupJid = bundle?.getString("EXTRA_JID")
        val group = if (groupJid != null) groupRepository.getGroup(groupJid) else null
        if (group == null) {
            val homeIntent = Intent(this, MainActivity::class.java)
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(homeIntent)
        } else {
            refreshSeverityLevels()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ChannelDestroyedEvent) {
        // Compares the destroyed group's jid with this screen's jid, so events for other groups
        // are ignored.
        if (intent.extras?.getString("EXTRA_JID") == e.group.jid) {
            val homeIntent = Intent(this, MainActivity::class.java)
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(homeIntent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: AdminChangedEvent) {
        val bundle = intent.extras
        val groupJid = bundle?.getString("EXTRA_JID")
        val group = if (groupJid != null) groupRepository.getGroup(groupJid) else null
        val changedGroup = e.group
        // Acts only when the changed group is the one being posted to. Losing admin rights shows a
        // toast and closes the screen.
        if (group?.jid == changedGroup.jid) {
            Timber.v("[BC-CHANNEL-ACT] Group Role Changed, updating FAB")
            if (changedGroup != null && !changedGroup.admin) {
                Toast.makeText(this, R.string.no_longer_broadcaster, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (view == severitySpinner) {
            setSeverityArrowRotated(hasFocus)
        }
    }

    /**
     * Picking an item closes the dropdown, so the arrow returns to its closed angle.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        setSeverityArrowRotated(false)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        setSeverityArrowRotated(false)
    }

    /**
     * Activity listener for when the user clicks on the actionBar back
     * button
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes the screen without posting.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the spinner position under ALERT_LEVEL_SELECTION with the rest of the instance
        // state.
        outState.putInt("ALERT_LEVEL_SELECTION", severitySpinner.selectedItemPosition)
    }

    override fun onStart() {
        super.onStart()
        val screenWidth = resources.displayMetrics.widthPixels
        // The chooser is a quarter of the screen width tall. For example, a 1080 px wide screen
        // gives 270 px.
        chooser.layoutParams.height = screenWidth / 4
    }

    /**
     * Deletion happens only when the activity is finishing, so a temporary stop, such as leaving
     * for the picker or camera, keeps the file. The stored attachment is recognised by its uri or
     * by its encrypted path.
     */
    override fun onStop() {
        super.onStop()
        //Delete the picked file when finishing unless it is the stored one.
        pickedUri?.let { uri ->
            if (isFinishing && uri != initialUri && uri.path != attachmentPath) {
                fileService.deleteFile(uri)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining window focus while marked expanded turns the arrow back to its closed angle.
        if (hasFocus && isSeverityExpanded) {
            setSeverityArrowRotated(false)
        }
    }

    /**
     * Results that are not RESULT_OK, or that carry no data, are only logged. Code 11 takes
     * data.data, 13 appends RESULT_URL to the body, 102 reads the capture uri from extras, and any
     * other code takes data.data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            Timber.w(getString(R.string.gallery_denied))
        } else if (data == null) {
            Timber.w("Returned null data. Cannot continue with sending picture")
        } else {
            when {
                requestCode == 11 -> this.pickedUri = data.data
                requestCode == 13 -> {
                    val extras = data.extras!!
                    if (extras.containsKey("RESULT_URL")) {
                        val url = data.getStringExtra("RESULT_URL")
                        if (url != null) {
                            // The url is appended after the current body with a space on each
                            // side. For example, body "Meet" and url u give "Meet u ".
                            etBody.setText("${etBody.text} $url ")
                        }
                    }
                }

                requestCode == 102 -> {
                    val extras = data.extras
                    if (extras != null) {
                        this.pickedUri = if (extras.containsKey("extra_video_uri")) {
                            extras["extra_video_uri"] as Uri
                        } else {
                            extras["extra_image_uri"] as Uri
                        }
                    }
                }
                else -> this.pickedUri = data.data
            }
            //Load Preview of whatever File we've selected
            if (requestCode != 13) {
                // Every code except 13 replaces the list with the single new uri. clearAttachments
                // first deletes the earlier picks other than persistedUri. pickedUri must be
                // non-null here.
                attachmentAdapter?.apply {
                    val uri = pickedUri!!
                    clearAttachments()
                    uris.add(uri)
                    notifyDataSetChanged()
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        //If the chooser is visible, only hide it.
        if (chooser.visibility == View.VISIBLE) {
            // While the chooser is open, back only closes it, so leaving the screen takes a second
            // press.
            hideChooser()
        } else
            super.onBackPressed()
    }

    /**
     * Holds the uris shown as attachment rows. persistedUri marks the one uri that
     * clearAttachments must not delete, and removing any row clears the whole list.
     */
    class AttachmentAdapter(
        var uris: ArrayList<Uri>,
        val fileService: FileService
    ) : RecyclerView.Adapter<AttachmentViewHolder>() {
        var persistedUri: Uri? = null

        init {
            notifyDataSetChanged()
            notifyDataSetChanged()
        }

        fun clearAttachments() {
            /*
                Only delete the items that have been picked now, not the persisted one.
            */
            uris.forEach {
                if (it != persistedUri)
                    fileService.deleteFile(it)
            }

            //Clear the recycler before any additions.
            uris.clear()
            notifyDataSetChanged()
        }

        /**
         * Every holder gets a listener that clears all attachments, not only its own row. The
         * remove button's click handler is attached in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_broadcast_attachment, parent, false)
            val listener = object : AttachmentViewHolder.RemoveAttachmentListener {
                override fun onRemoveAttachment() {
                    clearAttachments()
                }
            }
            return AttachmentViewHolder(view, listener, fileService)
        }

        override fun getItemCount(): Int {
            return uris.size
        }

        /**
         * Picks the row icon from the MIME type: photo for images, video for videos, and a generic
         * file icon otherwise. When no type is found, no icon is set here.
         */
        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            val uri = uris[position]
            holder.nameView.text = AttachmentUtils.getFileName(uri)

            //Determine the type of Placeholder image.
            val contentType = holder.fileService.getMimeType(uri)
            if (contentType != null) {

                when {
                    holder.fileService.isImageMime(contentType) -> {
                        holder.iconView.setImageResource(R.drawable.ic_bc_photo)
                    }

                    holder.fileService.isVideoMime(contentType) -> {
                        holder.iconView.setImageResource(R.drawable.ic_bc_video)
                    }

                    else -> {
                        holder.iconView.setImageResource(R.drawable.ic_bc_file)
                    }
                }
            }

            holder.removeButton.setOnClickListener(MuteCardClickListener(holder, 1))
        }
    }

    /**
     * Carries the file service the adapter uses to classify the uri, plus the removal listener
     * that the adapter creates.
     */
    class AttachmentViewHolder(
        view: View,
        val removeListener: RemoveAttachmentListener,
        val fileService: FileService
    ) :
        RecyclerView.ViewHolder(view) {
        val nameView: TextView
        val removeButton: ImageButton
        val iconView: ImageView

        init {
            nameView = view.findViewById(R.id.attachment_name)
            removeButton = view.findViewById(R.id.remove_attachment)
            iconView = view.findViewById(R.id.attachment_icon_iv)
        }

        interface RemoveAttachmentListener {
            fun onRemoveAttachment()
        }
    }

    /**
     * Draws both the closed spinner and its dropdown rows from row_severity. The icon and text
     * color are chosen by comparing each label with the localized level strings.
     */
    class SeverityLevelAdapter(
        private val inflater: LayoutInflater,
        context: Context,
        levels: Array<String?>,
        private val broadcastMessageService: BroadcastMessageService
    ) : ArrayAdapter<String>(context, R.array.broadcast_severity_levels, R.id.title, levels) {

        /**
         * The dropdown reuses getView so open and closed rows look the same.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getView(position, convertView, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val levelTxt = getItem(position)
            // A recycled convertView keeps whatever it showed before, so the text, icon and color
            // are set again below for each label.
            val vh: View = convertView ?: inflater.inflate(R.layout.row_severity, parent, false)
            val tv = vh.findViewById<TextView>(R.id.title)
            val iv = vh.findViewById<ImageView>(R.id.image)

            //Set the values accordingly...
            tv.text = levelTxt
            // Labels that match none of the three strings get the info icon. A null label leaves
            // the image unchanged.
            levelTxt?.let {
                when {
                    it.uppercase(Locale.getDefault())
                        .equals(context.getString(R.string.information), ignoreCase = true) -> {
                        iv.setImageResource(R.drawable.ic_severity_info)
                    }

                    it.uppercase(Locale.getDefault()).equals(context.getString(R.string.warning), ignoreCase = true) -> {
                        iv.setImageResource(R.drawable.ic_warning)
                    }

                    it.uppercase(Locale.getDefault()).equals(context.getString(R.string.alert), ignoreCase = true) -> {
                        iv.setImageResource(R.drawable.ic_alert)
                    }

                    else -> iv.setImageResource(R.drawable.ic_severity_info)
                }
            }

            //Set the text color
            when (levelTxt?.uppercase(Locale.getDefault())) {
                // Alert labels are drawn in the negative color and warning labels in yellow.
                // Everything else, including information and null, uses mainText.
                context.getString(R.string.alert).uppercase(Locale.getDefault()) -> tv.setTextColor(ContextCompat.getColor(context, R.color.negative))
                context.getString(R.string.warning).uppercase(Locale.getDefault()) -> tv.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                else -> tv.setTextColor(ContextCompat.getColor(context, R.color.mainText))
            }
            return vh
        }
    }
}
