/*
 * Base chat screen that subclasses extend: it sends text, edits, replies and critical messages,
 * records and previews voice clips, and shows the conversation in a RecyclerView with multi-select
 * and a context action menu. Outgoing content is built as BroadcastEvents.MessageContent and goes
 * either to viewModel.outgoingVelvatorHandler or onto the EventBus, depending on
 * preferences.isVelvatorEnabled(). Shared mutable state (sendButtonMode, isMultiSelectMode,
 * editingMessage, isRecordingAudio and replyService.replyId) decides what the action button, the
 * compose field and the menu do, so most UI methods read several of these flags. Lifecycle
 * callbacks save drafts, reload messages, send read receipts and release audio resources. The
 * @Subscribe handlers keep conversationAdapter in step with message, receipt and attachment
 * events.
 */
package com.fenvotor.saltim.conversation.ui.activity

import app.chat.JidHolder
import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewAnimationUtils as RevealAnimator
import app.conversation.callbacks.BaseInjectingActivity
import app.audio.AudioPlayer as AudioPreviewProgressListener
import app.audio.AudioPlayer2 as ConversationAudioProgressListener
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.fenvotor.saltim.BadgeHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentUtils
import conversation.viewholder.MessageViewHolder2 as MessageViewHolder
import com.fenvotor.saltim.conversation.viewmodel.AbstractConversationActivityViewModel
import com.fenvotor.saltim.db.Message2 as Message
import com.fenvotor.saltim.db.exceptions.MessageDoesNotExistException
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import com.fenvotor.saltim.ui.custom.IconTextButton
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.fenvotor.saltim.ui.main.MainActivity
import app.profile.AppConfig
import app.notify.NotifyHelper as ConfirmBurnMessageDialog
import dialogs.ConfirmationDialogs
import app.dialogs2.PermissionDialog
import events.ConversationReloadEvent
import app.events.BroadcastEvents
import events.MessagesChangedEvent
import events.MessagesDeletedEvent
import ui.isGroupEvent
import ui.showToastRes
import ui.ViewHelpers
import app.files.FileService
import app.forward.ForwardContactContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.fenvotor.saltim.ui.interfaces.ConversationListener
import messages.MessageAdapter
import messages.MessageAdapterItemKind
import chat.ext.MessageSession as DateHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import permission.PermissionChecker
import app.messagepreview.MessagePreview
import app.dialogs.ContactDialogOwner as ProgressDialogFactory
import app.calls.BroadcastRepository
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import fenvotor.com.saltim.R
import app.databinding.ContactItemBinding as ReplyMessagePreviewBinding
import app.scope.ActivityIOScope
import app.util3.JidUtils
import app.media.ImageStore as MessageInfoService
import app.media.CameraSettings as ReplyService
import app.messages.MessageRepository
import swipe.SwipeController
import swipe.SwipeListener
import app.files.TextUtilsService
import timber.log.Timber
import app.chat2.AttachmentExporter
import app.chat2.AudioHelper
import app.chat2.ChatStyles
import app.chat2.ChatHelpers as CommonUtils
import app.chat2.ScreenshotDetectionDelegate
import app.conversation.callbacks.ElapsedTimeTask
import app.conversation.callbacks.SendClickListener
import ui.showToast
import java.util.Timer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Subclasses implement onCameraClick, onGalleryClick and onMessageSent, and may override
 * currentJid, initialScrollPosition, pendingMessagesList, handleAttachment and onLocationClick.
 * Every send, draft save and burn in this class is addressed to currentJid. The lateinit services
 * must be assigned by the time super.onCreate returns, because onCreate reads replyService on the
 * following lines.
 */
@StabilityInferred(parameters = 0)
abstract class AbstractConversationActivity : BaseInjectingActivity(), ConversationListener {

    /*
     * Injected services
     */
    lateinit var replyService: ReplyService
    /**
     * Reports which permissions are already granted, both for requestAudioPermissions and for the
     * screenshot detection started in onStart.
     */
    lateinit var permissionService: PermissionChecker
    lateinit var progressDialogFactory: ProgressDialogFactory
    /**
     * Classifies MIME types, makes PDF thumbnails, decrypts attachments for export and deletes
     * temporary files in onPause.
     */
    lateinit var fileService: FileService
    lateinit var jidUtils: JidUtils
    lateinit var exportUtils: AttachmentExporter
    /**
     * Plays audio messages inside the list. onCreate assigns its onStart, onPause, onStop and
     * onComplete callbacks, which control the keep-screen-on flag, the proximity wake lock and the
     * once-a-second row refresh.
     */
    lateinit var conversationAudioProgressListener: ConversationAudioProgressListener
    /**
     * Plays the clip that was just recorded, in the preview bar. Its callbacks set the play/pause
     * icon and seekBar progress, and seekBarChangeListener seeks it.
     */
    lateinit var audioPreviewProgressListener: AudioPreviewProgressListener
    /**
     * Runs the coroutine in showReplyPreview that stores the reply id on replyService.
     */
    lateinit var activityIOScope: ActivityIOScope
    /**
     * Holds the displayed messages, the selection set, the uploading packet ids and the audio
     * progress. Nearly every UI decision in this class reads its counts and positions.
     */
    lateinit var conversationAdapter: MessageAdapter
    /**
     * Used only to check whether the recipient has read a message, which blocks editing it in
     * updateActionMenu.
     */
    lateinit var messageInfoService: MessageInfoService
    /**
     * Looks messages up by stanza id or packet id, resolves groups for burning, marks messages
     * read and gives the unread count used to clear the badge.
     */
    lateinit var messageRepository: MessageRepository
    /**
     * contactRepository and groupMemberRepository resolve the sender label shown in the reply
     * preview.
     */
    lateinit var contactRepository: ContactRepository
    /**
     * Formats the preview text of text-only replied messages in showReplyPreview.
     */
    lateinit var textUtilsService: TextUtilsService
    lateinit var groupMemberRepository: GroupMemberRepository
    /**
     * Only its unread count is read, in onPostResume, to decide whether the launcher badge can be
     * cleared.
     */
    lateinit var broadcastMessageRepository: BroadcastRepository

    /**
     * Same view as recordingPreviewSeekBar, assigned in onCreate. The preview player's
     * onProgressCallback and onCompleteCallback write its progress.
     */
    lateinit var seekBar: SeekBar

    /**
     * Non-null while a message is being edited. In that state the text watcher leaves the send
     * button mode alone, taps on messages are ignored, onPause cancels the edit instead of saving
     * a draft, and updateActionMenu hides every message action.
     */
    var editingMessage: Message? = null

    /*
     * Recording associated properties
     */
    var recordingElapsedMillis: Long = 0
    /**
     * Created in startRecording to run ElapsedTimeTask every second. The finish button and
     * resetAudioState cancel it. A cancelled Timer can't be reused, so each recording creates a
     * new one.
     */
    var recordingTimer: Timer? = null

    var edit = false

    /**
     * show(single, action) is called with whether one message is concerned, and the lambda runs
     * only when the user confirms the burn.
     */
    lateinit var confirmBurnMessageDialog: ConfirmBurnMessageDialog

    var pendingCount = 0

    /**
     * Written into the saved instance state under IMAGE_URI and parsed back in
     * onRestoreInstanceState, so it survives recreation of the activity.
     */
    var imageUri: Uri? = null

    /**
     * Set to true when the user starts dragging the list. Set back to false only when scrolling
     * stops with the last item fully visible.
     */
    var userScrolling = false

    /**
     * Created in onCreate with stackFromEnd. The visibility checks compare its last (completely)
     * visible position with itemCount - 1.
     */
    lateinit var conversationLayoutManager: LinearLayoutManager

    /**
     * updateActionMenu and onPrepareOptionsMenu change items only when this is non-null and has at
     * least one item.
     */
    var optionsMenu: Menu? = null

    /**
     * Released in onPause if set.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * True only between onStart and onStop.
     */
    var isStarted = false

    /**
     * The self-reposting runnable that refreshes the playing audio row every second. It is kept
     * here so the pause, stop and complete callbacks can remove it from progressHandler.
     */
    var pendingProgressUpdate: Runnable? = null

    /**
     * Set by startRecording and cleared by resetRecordingUi. While it is true, updateSelectionMode
     * does not push the selection mode to the adapter, swipes are ignored, reply is hidden and the
     * call menu items are hidden.
     */
    var isRecordingAudio = false

    /**
     * Only removed from handler in resetAudioState. Nothing in this class posts it.
     */
    var recordingRunnable: Runnable? = null

    /**
     * Bound in onCreate. Its click scrolls to the last item and hides it again.
     */
    lateinit var moveToNewMessage: View

    /**
     * True while the list is in selection mode. onMessageLongPressed, onMessageSelected, the
     * forward result, copy, burn and showReplyPreview switch it, and updateSelectionMode applies
     * the matching UI.
     */
    var isMultiSelectMode = false

    val viewModel: AbstractConversationActivityViewModel by viewModels()

    /**
     * Together with conversationAdapter.canReply() and isRecordingAudio, decides whether the reply
     * menu item is shown.
     */
    var canReply: Boolean = true

    /**
     * Lets the user pick up to 5 visual media items. Each image opens CameraActivity for preview,
     * with IS_GIF taken from the MIME type. PDFs and videos go to handleAttachment, and any other
     * type is skipped without feedback.
     */
    val pickMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { uris ->
            for (uri in uris) {
                val mime = fileService.getMimeType(uri)
                if (AttachmentUtils.isImage(mime)) {
                    startActivity(
                        Intent(this, CameraActivity::class.java)
                            .putExtra("IMAGE", uri)
                            .putExtra("IS_GIF", fileService.isGifMime(mime))
                            .putExtra("EXTRA_CONTACT_JID", currentJid)
                            .putExtra("TAKEN_VIA_CAMERA", false))
                } else if (fileService.isPdfMime(mime) || fileService.isVideoMime(mime)) {
                    handleAttachment(uri)
                }
            }
        }

    /**
     * Launched by requestAudioPermissions. The results are only logged, and later code asks
     * permissionService again instead of using this map.
     */
    val phonePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            Timber.d("Permission results: %s", results)
        }
    /**
     * Like the launchers around it, this one is registered as a property initializer, so
     * registration happens while the activity is constructed, before it reaches STARTED as the
     * result API requires. Results are only logged.
     */
    val storagePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            Timber.d("Permission results: %s", results)
        }
    val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            Timber.d("Permission results: %s", results)
        }
    val contactsPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            Timber.d("Permission results: %s", results)
        }
    val bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            Timber.d("Permission results: %s", results)
        }
    /**
     * Requests a single permission. The grant result is only logged.
     */
    val singlePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Timber.d("Permission granted: %s", granted)
        }

    private val processingDialog by lazy {
        ProgressDialogFactory.createLoadingDialog(this, getString(R.string.processing))
    }

    /**
     * Whatever the forward screen returns, selection mode is left and its UI reset.
     */
    val forwardLauncher: ActivityResultLauncher<Bundle> =
        registerForActivityResult(ForwardContactContract()) { _ ->
            isMultiSelectMode = false
            updateSelectionMode()
        }

    /**
     * Filled with the action button's window coordinates each time window focus changes.
     */
    private val viewLocation = IntArray(2)

    /**
     * Stays empty in this class. It is exposed through pendingMessagesList, which subclasses may
     * override, and added to the adapter in loadMessages and after a too-large attachment.
     */
    private val pendingMessages = ArrayList<Message>()

    // Initial scroll position if passed in from Message search
    open val initialScrollPosition: Int? = -1

    /**
     * Address of the open conversation, used for sends, drafts, burns and the forward bundle.
     */
    open val currentJid: String = ""

    /**
     * Runs the per-second row refresh for the playing audio message. It is created on the thread
     * that constructs the activity.
     */
    val progressHandler: Handler = Handler()

    /**
     * True at first and after onNewIntent. onPostResume passes it to loadMessages as smoothScroll
     * and then clears it, so only the first resume after a new intent scrolls smoothly.
     */
    private var needsRestore = true

    // 0 = send message, 1 = record audio, 2 = edit message
    var sendButtonMode = 1

    /**
     * Only used to remove recordingRunnable in resetAudioState.
     */
    val handler: Handler = Handler()

    /**
     * Like the other lazy view properties below, the lookup runs on first access and the result is
     * cached. The first access must therefore come after setContentView in onCreate, or the cached
     * value would be null.
     */
    val conversationView: RecyclerView by lazy {
        findViewById(R.id.conversation_view)
    }

    val chatBackground: ImageView by lazy {
        findViewById(R.id.chat_background)
    }

    val scrollerUnreadCount: TextView by lazy {
        findViewById(R.id.scroller_unread_count)
    }

    val scrollerBadge: ConstraintLayout by lazy {
        findViewById(R.id.scroller_badge)
    }

    val composeEditText: EditText by lazy {
        findViewById(R.id.compose)
    }

    /**
     * Attachment chooser panel. toggleChooser reveals and hides it with a circular animation, any
     * list scroll hides it at once, and onStart sets its height to a quarter of the screen width.
     */
    val chooserView: View by lazy {
        findViewById(R.id.chooser)
    }

    val actionImage: ImageView by lazy {
        findViewById(R.id.action_image)
    }

    /**
     * Send, mic or tick button. Its click is dispatched on sendButtonMode in onCreate, and
     * updateSendButtonState disables it in record mode during a call.
     */
    val actionButtonLayout: View by lazy {
        findViewById(R.id.action_button_layout)
    }

    private val replyContainer: FrameLayout by lazy {
        findViewById(R.id.reply_container)
    }

    /**
     * Tapping it opens or closes the chooser. It is hidden during edit and reply and shown again
     * when they end.
     */
    val attachmentLayout: ImageView by lazy {
        findViewById(R.id.attachment_layout)
    }

    val cameraShortcut: ImageView by lazy {
        findViewById(R.id.camera_short)
    }

    private val galleryButton: IconTextButton by lazy {
        findViewById(R.id.gallery_button)
    }

    private val filesButton: IconTextButton by lazy {
        findViewById(R.id.files_button)
    }

    private val locationButton: IconTextButton by lazy {
        findViewById(R.id.location_button)
    }

    private val photoVideoButton: IconTextButton by lazy {
        findViewById(R.id.photo_video_button)
    }

    /**
     * Compose bar. It is hidden while recording, greyed in selection mode and given a grey
     * background during edit.
     */
    val contentBar: RelativeLayout by lazy {
        findViewById(R.id.contentBar)
    }

    val recordingPreviewDuration: TextView by lazy {
        findViewById(R.id.recording_preview_duration)
    }

    val recordBar: ConstraintLayout by lazy {
        findViewById(R.id.record_bar)
    }

    /**
     * Shown instead of contentBar while recording, from startRecording until resetRecordingUi.
     */
    private val recordingBar: RelativeLayout by lazy {
        findViewById(R.id.recording_bar)
    }

    val recordingPreviewPlayPauseButton: ImageButton by lazy {
        findViewById(R.id.recording_preview_play_pause_button)
    }

    val recordingDot: ImageView by lazy {
        findViewById(R.id.recording_dot)
    }

    val recordingTimerView: SaltTextView by lazy {
        findViewById(R.id.recording_timer)
    }

    /**
     * Recording preview, shown after the finish button stops the recorder and hidden by
     * resetRecordingUi.
     */
    val audioRecordingPreviewLayout: FrameLayout by lazy {
        findViewById(R.id.audio_recording_preview_layout)
    }

    val finishAudioRecordButton: LinearLayout by lazy {
        findViewById(R.id.finish_audio_record)
    }

    private val sendAudioButton: LinearLayout by lazy {
        findViewById(R.id.send_audio_button)
    }

    private val cancelRecordingButton: ImageView by lazy {
        findViewById(R.id.cancel_recording)
    }

    private val recordingPreviewSeekBar: SeekBar by lazy {
        findViewById(R.id.recording_preview_seekbar)
    }

    /**
     * Started in onStart with permissionService, and its job is cancelled in onStop, so
     * screenshots are only watched while the screen is started.
     */
    private val screenshotObserver = ScreenshotDetectionDelegate(this,
        object : ScreenshotDetectionDelegate.ScreenshotCallback {
            override fun onInactive() {
                Timber.i("Attempted screenshot but permission denied")
            }

            // Files whose names start with "." are treated as temporary and ignored. Otherwise, if
            // screenshots are enabled in preferences, a notice with the user's display name is
            // sent to currentJid, flagged and tagged "screenshot". It goes through the same
            // velvator-or-EventBus choice as normal sends.
            override fun onScreenshot(path: String) {
                val name = File(path).name
                if (!name.startsWith(".")) {
                    if (preferences.isScreenshotEnabled()) {
                        val contactJids: MutableList<String> = ArrayList()
                        contactJids.add(currentJid)
                        val text = getString(R.string.icn_screenshot_other_user, JidHolder.getDisplayName())
                        if (preferences.isVelvatorEnabled()) {
                            viewModel.outgoingVelvatorHandler.OnSendRequest(BroadcastEvents.MessageContent(contactJids, text, null, null,
                                null, null, null, null, null, false, null, null, null,
                                null, true, "screenshot", null, false, null))
                        } else {
                            EventBus.getDefault().post(BroadcastEvents.MessageContent(contactJids, text, null, null,
                                null, null, null, null, null, false, null, null, null,
                                null, true, "screenshot", null, false, null))
                        }
                    } else {
                        Timber.i("Attempted screenshot but screenshots not enabled")
                    }
                } else {
                    Timber.i("Ignoring screenshot file as it is a temp file")
                }
            }
        })

    /**
     * Click handler for the reply preview row built in showReplyPreview.
     */
    val replyPreviewClickListener: ReplyPreviewClickListener = ReplyPreviewClickListener(this)

    /*
      ------------------------------------------------------
       SeekBarChangeListener
      ------------------------------------------------------
     */
    private val seekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Reacts only to user drags. Programmatic progress updates from onProgressCallback are
        // ignored, so they don't cause seeks.
        override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                val listener = audioPreviewProgressListener
                listener.mediaPlayer?.let {
                    // A playing track is paused around the seek and resumed afterwards, and a
                    // paused track stays paused.
                    val wasPlaying = it.isPlaying

                    if (wasPlaying) {
                        it.pause()
                    }
                    // Progress is taken as a percentage, shifted by one. Example: progress 49 on a
                    // 10000 ms clip gives (50 / 100.0) * 10000 = 5000 ms, and progress 99 gives
                    // the full 10000 ms.
                    it.seekTo(((progress + 1) / 100.0 * (listener.mediaPlayer?.duration ?: 0)).toInt())
                    if (wasPlaying) { it.start() }
                }
                // Shows the player's position after the seek as elapsed time, for example 65000 ms
                // as "01:05".
                runOnUiThread {
                    val position = audioPreviewProgressListener.mediaPlayer?.currentPosition ?: 0
                    recordingPreviewDuration.text =
                        DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(position.toLong()))
                }
            }
        }

        // Does nothing until the preview player is prepared. A playing track is paused and the
        // icon switches to play while the thumb moves.
        override fun onStartTrackingTouch(seekbar: SeekBar) {
            if (!audioPreviewProgressListener.isPrepared) return

            val mediaPlayer = audioPreviewProgressListener.mediaPlayer
            // Pause a playing track so the position can be changed
            val isPlaying = mediaPlayer?.isPlaying ?: false
            if (isPlaying) {
                audioPreviewProgressListener.pause()
                recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_play_light)
            } else if (!audioPreviewProgressListener.isPrepared) {
                recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_pause_light)
                audioPreviewProgressListener.play()
            }
        }

        // Once prepared, a player that is present but not playing is reloaded through load() and
        // the icon switches to pause, so playback continues from the new position.
        override fun onStopTrackingTouch(seekbar: SeekBar) {
            if (!audioPreviewProgressListener.isPrepared) return

            val mediaPlayer = audioPreviewProgressListener.mediaPlayer
            // Continue playing the track from the new position
            if (mediaPlayer != null && !mediaPlayer.isPlaying) {
                audioPreviewProgressListener.load()
                recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_pause_light)
            }
        }
    }

    /**
     * Toggles the chooser and hides the "move to new message" button.
     */
    open fun hideChooser() {
        toggleChooser()
        ViewHelpers.hideView(moveToNewMessage)
    }

    /**
     * Focus is requested 200 ms later on the compose field's own message queue, not right away.
     */
    open fun scheduleComposeFocus() {
        composeEditText.postDelayed({ composeEditText.requestFocus() }, 200L)
    }

    /**
     * Both reveal animations are built on every call and only one is started. The centre is the
     * chooser's left and bottom edge values, and the radius is the larger side: a 1080 x 270 panel
     * gives a radius of 1080.
     */
    fun toggleChooser() {
        val cl: Int = chooserView.left
        val ct: Int = chooserView.bottom
        val cw: Int = chooserView.width
        val ch: Int = chooserView.height

        val radius = if (cw < ch) ch else cw

        val anim1: Animator = RevealAnimator.createCircularReveal(chooserView, cl, ct, 0f, radius.toFloat())
        anim1.interpolator = AccelerateDecelerateInterpolator()
        anim1.setDuration(400)

        val anim2: Animator = RevealAnimator.createCircularReveal(chooserView, cl, chooserView.bottom, radius.toFloat(), 0f)
        anim2.interpolator = AccelerateDecelerateInterpolator()
        anim2.setDuration(400)

        // Opening makes the view visible before the reveal starts. Closing keeps it visible until
        // the shrinking reveal ends, then sets INVISIBLE, which keeps its layout space.
        if (chooserView.visibility != View.VISIBLE) {
            ViewHelpers.showView(chooserView)
            anim1.start()
        } else {
            anim2.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    chooserView.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            anim2.start()
        }
    }

    /**
     * Only when the last item is already fully visible is a scroll posted 200 ms later on the main
     * looper. itemCount is read when the post runs, so an item added in between is included.
     */
    fun scrollToBottomIfAtEnd() {
        if (conversationLayoutManager.findLastCompletelyVisibleItemPosition() == conversationAdapter.itemCount - 1) {
            Handler(mainLooper).postDelayed({
                conversationView.scrollToPosition(conversationAdapter.itemCount - 1)
            }, 200L)
        }
    }

    /**
     * The keyboard is hidden first. The dialog wording depends on whether exactly one message is
     * selected.
     */
    open fun confirmBurnMessage() {
        val focused = currentFocus
        if (focused != null) {
            CommonUtils.hideKeyboard(focused.context, focused)
        }

        confirmBurnMessageDialog.show(selectedMessages.size == 1) {
            // toList() copies the selection before selectedMessages.clear(), because
            // selectedMessages is the adapter's live set. After the burn the selection mode and
            // menu are reset.
            viewModel.burnMessages(currentJid, selectedMessages.toList())
            isMultiSelectMode = false
            selectedMessages.clear()
            updateSelectionMode()
            invalidateOptionsMenu()
        }
    }

    /**
     * The scroll is posted so it runs after the pending layout pass, and it reads itemCount at
     * that time.
     */
    fun scrollToBottom() {
        val adapter = conversationAdapter
        conversationView.post { conversationView.scrollToPosition(adapter.itemCount - 1) }
    }

    /**
     * Stops the recorder, cancels the elapsed timer, stops preview playback, removes
     * recordingRunnable and restores the compose bar, in that order. The cancel button and onPause
     * use it.
     */
    fun resetAudioState() {
        AudioHelper.stopRecording(this)
        recordingTimer?.cancel()
        audioPreviewProgressListener.mediaPlayer?.stop()
        recordingRunnable?.let { handler.removeCallbacks(it) }
        resetRecordingUi()
    }

    /**
     * Called when the user clicks the location icon in the chooser.
     */
    open fun onLocationClick() {}

    /**
     * Trimming drops leading and trailing characters up to and including space. Empty text leaves
     * edit mode active. Text equal to the original body exits edit mode without sending anything.
     */
    open fun submitEdit() {
        val message = composeEditText.text.toString().trim { it <= ' ' }
        if (message.isNotEmpty()) {
            val edited = editingMessage
            if (edited != null && message != edited.body) {
                sendEdit(message, edited)
            }
            cancelEdit()
        }
    }

    /**
     * The edit goes out as a new MessageContent that carries an ISO edited timestamp in a
     * DateHolder. It references the original by packet_id for P2P messages and by correlation_id
     * otherwise. MessageEditedEvent is posted first, so this screen's own subscriber updates the
     * row.
     */
    open fun sendEdit(editedMessage: String, message: Message) {
        val dateHolder = DateHolder()
        dateHolder.editedTime = CommonUtils.formatIsoDate(Date())

        val packetId: String? = if (message.isP2PMessage) message.packet_id else message.correlation_id

        val contactJids: MutableList<String> = ArrayList()
        contactJids.add(currentJid)
        EventBus.getDefault().post(BroadcastEvents.MessageEditedEvent(message))
        if (preferences.isVelvatorEnabled()) {
            viewModel.outgoingVelvatorHandler.OnSendRequest(BroadcastEvents.MessageContent(contactJids, editedMessage, null, dateHolder,
                null, null, null, null, null, false, null, null, null,
                null, false, null, packetId, false, null))
        } else {
            EventBus.getDefault().post(BroadcastEvents.MessageContent(contactJids, editedMessage, null, dateHolder,
                null, null, null, null, null, false, null, null, null,
                null, false, null, packetId, false, null))
        }
    }

    /**
     * Sends the trimmed contents of the compose field if it is non-empty.
     */
    open fun sendTrimmedMessage(critical: Boolean) {
        // Only a non-empty trimmed text is sent. The field and the reply preview are cleared only
        // in that case.
        val message = composeEditText.text.toString().trim { it <= ' ' }
        if (message.isNotEmpty()) {
            sendMessage(message, critical)
            composeEditText.setText("")
            hideReplyPreview()
        }
    }

    open fun handleAttachment(uri: Uri?) {}

    /**
     * Does nothing when no edit is in progress. Otherwise it restores the compose bar, leaves
     * selection mode in the adapter, clears the text and brings back the attachment button and the
     * normal button background.
     */
    fun cancelEdit() {
        if (editingMessage != null) {
            resetRecordingUi()
            contentBar.background = null
            isMultiSelectMode = false
            conversationAdapter.setMultiSelectMode(false)
            editingMessage = null
            composeEditText.setText("")
            ViewHelpers.showView(attachmentLayout)
            actionButtonLayout.background = getDrawable(R.drawable.bg_positive_round_button)
        }
    }

    /**
     * A pending reply id is used once: it is read and then cleared on replyService, and the
     * attachment and camera buttons reappear. The critical flag passes straight into the
     * MessageContent. onMessageSent runs after the hand-off on both routes.
     */
    open fun sendMessage(message: String, critical: Boolean) {
        val contactJids: MutableList<String> = ArrayList()
        contactJids.add(currentJid)

        // If the user was replying, pass in the ID
        val replyId: String?
        if (replyService.isReplying()) {
            replyId = replyService.replyId
            replyService.replyId = null
            ViewHelpers.showView(attachmentLayout)
            ViewHelpers.showView(cameraShortcut)
        } else {
            replyId = null
        }
        // Both routes carry the same MessageContent. The preference only chooses the receiver.
        if (preferences.isVelvatorEnabled()) {
            viewModel.outgoingVelvatorHandler.OnSendRequest(BroadcastEvents.MessageContent(contactJids, message, null, null,
                null, null, null, null, null, false, null, null, null,
                replyId, false, null, null, critical, null))
        } else {
            EventBus.getDefault().post(BroadcastEvents.MessageContent(contactJids, message, null, null,
                null, null, null, null, null, false, null, null, null,
                replyId, false, null, null, critical, null))
        }

        onMessageSent()
    }

    /**
     * Sets the title in the custom action bar view
     */
    fun setActionBarTitle(title: String) {
        // Changes nothing unless the action bar has a custom view. The custom view must contain
        // titleTextView, which centered_title and start_aligned_title are used for.
        val actionBar = supportActionBar
        if (actionBar != null) {
            val customView = actionBar.customView
            if (customView != null) {
                customView.findViewById<TextView>(R.id.titleTextView).text = title
            }
        }
    }

    /**
     * Mode 2 makes the action button and the Enter key call submitEdit. The camera shortcut stays
     * visible only while a reply is pending.
     */
    fun showEditButton() {
        sendButtonMode = 2
        actionImage.setImageResource(R.drawable.ic_tick)
        contentBar.foreground = null
        if (!replyService.isReplying()) {
            ViewHelpers.hideView(cameraShortcut)
        }
    }

    /**
     * Mode 0 makes the action button and the Enter key send the trimmed text.
     */
    fun showSendButton() {
        sendButtonMode = 0
        actionImage.setImageResource(R.drawable.ic_send)
        if (!replyService.isReplying()) {
            ViewHelpers.hideView(cameraShortcut)
        }
    }

    /**
     * A non-null position is jumped to without animation, and highlighted only if it is a valid
     * index: with 10 messages, 3 highlights the fourth and 12 highlights nothing. A null position
     * scrolls smoothly to the end only when smoothScroll is true.
     */
    open fun scrollToMessage(msgPosition: Int?, smoothScroll: Boolean) {
        if (msgPosition != null) {
            val adapter = conversationAdapter
            if (msgPosition in adapter.conversationMessages.indices) {
                adapter.highlightedMessage = adapter.conversationMessages[msgPosition]
            }
            runOnUiThread { conversationLayoutManager.scrollToPosition(msgPosition) }
        } else if (smoothScroll) {
            runOnUiThread {
                conversationView.smoothScrollToPosition(conversationAdapter.itemCount - 1)
            }
        }
    }

    /**
     * A drag marks userScrolling. When scrolling stops with the last item fully shown, the flag is
     * cleared and the jump button hidden. Each scroll frame hides the chooser at once, without the
     * reveal animation.
     */
    open fun setupScrollListener() {
        conversationView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        userScrolling = true
                    }
                } else {
                    val adapter = conversationAdapter
                    if (conversationLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
                        && conversationLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                        userScrolling = false
                        ViewHelpers.hideView(moveToNewMessage)
                    }
                    updateMoveToNewVisibility()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!isMultiSelectMode) {
                    // The button is shown first and then corrected by updateMoveToNewVisibility,
                    // so at the very end it ends up hidden again.
                    ViewHelpers.showView(moveToNewMessage)
                    updateMoveToNewVisibility()
                }
                chooserView.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Applies isMultiSelectMode to the whole screen. The adapter is left alone while recording.
     */
    open fun updateSelectionMode() {
        if (!isRecordingAudio) {
            conversationAdapter.setMultiSelectMode(isMultiSelectMode)
        }
        // In selection mode the bar and list are greyed, the compose field is disabled, editor
        // actions are consumed without sending, and an open chooser is closed.
        if (isMultiSelectMode) {
            contentBar.foreground = ColorDrawable(ContextCompat.getColor(this, R.color.grey_opac_50))
            conversationView.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_opac_50))
            ViewHelpers.hideView(moveToNewMessage)
            composeEditText.isEnabled = false
            composeEditText.setOnEditorActionListener { _, _, _ -> true }
            if (chooserView.visibility == View.VISIBLE) {
                toggleChooser()
            }
        } else {
            contentBar.foreground = null
            val adapter = conversationAdapter
            // Leaving selection mode shows the jump button unless the last item is fully visible.
            if (conversationLayoutManager.findLastCompletelyVisibleItemPosition() != adapter.itemCount - 1) {
                Timber.i("moveToNewMessage -> showing as the last completely visible item isn't the last item")
                ViewHelpers.showView(moveToNewMessage)
            } else {
                Timber.i("moveToNewMessage -> hiding as the last completely visible item is the last item")
                ViewHelpers.hideView(moveToNewMessage)
            }
            conversationView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
            composeEditText.isEnabled = true
            // Restores IME send, which the selection branch replaced with a listener that consumes
            // every action.
            composeEditText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendTrimmedMessage(false)
                    true
                } else {
                    false
                }
            }
            // Leaving selection mode also ends any edit in progress. This is why
            // onPrepareOptionsMenu skips this call while editingMessage is set.
            if (editingMessage != null) {
                cancelEdit()
            }
        }
    }

    /**
     * Shows the menu items that apply to the current selection
     */
    fun updateActionMenu() {
        if (isMultiSelectMode) {
            val menu = optionsMenu
            if (menu != null && menu.size() != 0) {
                if (editingMessage != null) {
                    optionsMenu?.let { hideMessageActions(it) }
                    setActionBarTitle(getString(R.string.edit_message))
                    return
                }
                val count = conversationAdapter.getSelectedCount()
                // elementAt(0) runs only when exactly one message is selected, so the set's order
                // doesn't matter here.
                val singleAttachment: Boolean = if (count == 1) {
                    selectedMessages.elementAt(0).attachment != null
                } else {
                    false
                }
                supportActionBar?.setCustomView(R.layout.start_aligned_title)
                setActionBarTitle(count.toString())

                Timber.i("shouldAllowCopy: " + conversationAdapter.shouldAllowCopy())

                // With several messages selected, info, copy, export and edit are hidden. Forward
                // needs no deleted message and both forwarding preferences. Burn is hidden when
                // the adapter disables burning or preferenceService disallows forwarding.
                if (count > 1) {
                    optionsMenu?.apply {
                        findItem(R.id.reply)?.isVisible = canReply && conversationAdapter.canReply() && !isRecordingAudio
                        findItem(R.id.info)?.isVisible = false
                        findItem(R.id.copy)?.isVisible = false
                        findItem(R.id.forward)?.isVisible =
                            !MessageAdapter.containsDeletedMessage(conversationAdapter.selectedMessageSet)
                                    && conversationAdapter.preferences.isForwardingAllowed()
                                    && viewModel.preferenceService.isForwardingAllowed()
                        // A null isBurnDisabled counts as false, so burn is shown when forwarding
                        // is allowed.
                        findItem(R.id.burn)?.isVisible = !((conversationAdapter.isBurnDisabled ?: false)
                                || !viewModel.preferenceService.isForwardingAllowed())
                        findItem(R.id.export)?.isVisible = false
                        findItem(R.id.imanage_export)?.isVisible = viewModel.preferenceService.isIManageEnabled()
                        findItem(R.id.edit)?.isVisible = false
                    }
                } else if (count == 1) {
                    optionsMenu?.apply {
                        findItem(R.id.reply)?.isVisible = canReply && conversationAdapter.canReply() && !isRecordingAudio
                        findItem(R.id.copy)?.isVisible = conversationAdapter.shouldAllowCopy()
                        findItem(R.id.info)?.let {
                            val selected = conversationAdapter.selectedMessageSet
                            it.isVisible = selected.size == 1 && !MessageAdapter.containsDeletedMessage(selected)
                        }
                        findItem(R.id.forward)?.isVisible =
                            !MessageAdapter.containsDeletedMessage(conversationAdapter.selectedMessageSet)
                                    && conversationAdapter.preferences.isForwardingAllowed()
                        findItem(R.id.burn)?.isVisible = !(conversationAdapter.isBurnDisabled ?: false)

                        val currentMessage: Message? = singleSelectedMessage
                        if (currentMessage != null) {
                            // Export is offered only for a single incoming attachment, with
                            // allow_exports set, whose MIME type is not image, video or audio.
                            // "application/pdf" qualifies, while "AUDIO/ogg" is rejected by the
                            // case-insensitive "audio/" check.
                            val allowExport: Boolean =
                                if (singleAttachment && !currentMessage.outgoing
                                    && preferences.getBoolean("allow_exports", false)) {
                                    val mime = currentMessage.attachment.mime
                                    !fileService.isImageMime(mime) && !fileService.isVideoMime(mime)
                                            && !fileService.isAudioMime(mime)
                                            && mime?.lowercase(Locale.getDefault())?.contains("audio/") != true
                                } else {
                                    false
                                }
                            findItem(R.id.export)?.isVisible = allowExport

                            // The last edit time, when present, replaces the creation time. If it
                            // fails to parse, the date is null and the message can't be edited.
                            val editedTime = currentMessage.editedTime
                            val date: Date? = if (!editedTime.isNullOrEmpty()) {
                                try {
                                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parseDateTime(editedTime).toDate()
                                } catch (ex: Exception) {
                                    Timber.e(ex)
                                    null
                                }
                            } else {
                                currentMessage.createdTime
                            }

                            // Only recent, outgoing, non-forwarded text messages can be edited
                            var editable = false
                            // Editing needs an outgoing, non-forwarded text message with a date,
                            // editing not disabled, and no read by the recipient.
                            if (currentMessage.outgoing && !currentMessage.isForwardedBroadcastMessage && !currentMessage.forwarded) {
                                val body = currentMessage.body
                                if (!body.isNullOrEmpty() && date != null && !preferences.isEditingDisabled()) {
                                    if (!messageInfoService.isReadByRecipient(currentMessage)) {
                                        // The edit window in minutes comes from preferences. With
                                        // 15, a message sent at 10:00 is editable until 10:15.
                                        // With the default 0 the cut-off is the current moment, so
                                        // only a date later than now qualifies.
                                        val minutes = preferences.getInt("editable_message_time_minutes", 0)
                                        if (date.after(DateTime().minusMinutes(minutes).toDate())) {
                                            editable = true
                                        }
                                    }
                                }
                            }
                            findItem(R.id.edit)?.isVisible = editable
                        }
                        findItem(R.id.imanage_export)?.isVisible = viewModel.preferenceService.isIManageEnabled()
                    }
                } else {
                    // A count of zero hides every message action.
                    optionsMenu?.let { hideMessageActions(it) }
                }
            }
        }
    }

    /**
     * Missing permissions are listed by name for the explanation dialog. After the user confirms,
     * all four system permissions are requested, including ones already granted.
     */
    fun requestAudioPermissions() {
        val perms = ArrayList<String>()
        if (!permissionService.hasPhonePermission())
            perms.add("TELEPHONE")
        if (!permissionService.hasMicrophonePermission())
            perms.add("MICROPHONE")
        if (!permissionService.hasPhoneStatePermission())
            perms.add("READ_PHONE_STATE")
        if (!permissionService.hasBluetoothPermission())
            perms.add("BLUETOOTH")

        PermissionDialog.Launcher.show(this, perms) {
            phonePermissionLauncher.launch(arrayOf(Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                // From Android S onwards BLUETOOTH_CONNECT is needed instead of BLUETOOTH
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH))
        }
    }

    open fun onConversationReady() {}

    /**
     * Both the last visible and the last completely visible position must equal the last index, so
     * a partly visible last row keeps the button showing.
     */
    fun updateMoveToNewVisibility() {
        val adapter = conversationAdapter
        // At the most recent message the "Move to new messages" button stays hidden
        if (conversationLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
            && conversationLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
            ViewHelpers.hideView(moveToNewMessage)
        } else {
            ViewHelpers.showView(moveToNewMessage)
        }
    }

    /**
     * The lookup runs on the IO dispatcher and the adapter update goes back to the UI thread. A
     * null result does nothing, and MessageDoesNotExistException is only logged.
     */
    fun refreshMessageReceipt(messageId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val message = messageRepository.getMessageByStanzaId(messageId)
                if (message != null) {
                    runOnUiThread { conversationAdapter.updateMessage(message) }
                }
            } catch (e: MessageDoesNotExistException) {
                Timber.v("We could not find the message to update: " + e.message)
            }
        }
    }

    /**
     * Disables the send button while on a call when it is in audio recording mode
     */
    fun updateSendButtonState() {
        // Only record mode (1) depends on the call state. During a call the button is disabled and
        // dimmed to 25% alpha. Send and edit modes stay enabled at full alpha.
        val model = viewModel
        val onCall = model.peerHandlerService.isInCall(model.peerConnectionHelper.currentPeer)
        if (sendButtonMode == 1) {
            actionButtonLayout.isEnabled = !onCall
            actionImage.alpha = if (onCall) 0.25f else 1f
        } else {
            actionButtonLayout.isEnabled = true
            actionImage.alpha = 1f
        }
    }

    /**
     * First element of the adapter's selection set. With several selected, which one comes first
     * is not defined, so callers use it when one message is selected.
     */
    val singleSelectedMessage: Message?
        get() = selectedMessages.firstOrNull()

    /**
     * If the message's group is found, the burn targets the group jid, otherwise related_jid. The
     * confirm dialog uses singular wording, and this path does not change selection mode.
     */
    override fun onBurnMessage(message: Message) {
        val focused = currentFocus
        if (focused != null) {
            CommonUtils.hideKeyboard(focused.context, focused)
        }
        val relatedJid = if (messageRepository.getGroup(message.group_jid) == null) {
            message.related_jid
        } else {
            messageRepository.getGroup(message.group_jid)?.jid
        }

        if (message.group_jid != null) message.correlation_id else message.packet_id

        confirmBurnMessageDialog.show(true) {
            viewModel.burnMessages(relatedJid!!, listOf(message))
        }
    }

    /**
     * Group events and taps during an edit are ignored. When the last selected message is
     * deselected, selection mode ends and the menu is rebuilt through onPrepareOptionsMenu.
     * Otherwise only the action items are updated.
     */
    final override fun onMessageSelected(message: Message) {
        if (!message.isGroupEvent() && editingMessage == null) {
            conversationAdapter.toggleSelection(message)
            if (conversationAdapter.getSelectedCount() == 0) {
                isMultiSelectMode = false
                invalidateOptionsMenu()
            } else {
                updateActionMenu()
            }
        }
    }

    /**
     * Defaults to the private, always empty pendingMessages. Subclasses can supply their own list.
     */
    open val pendingMessagesList: List<Message>
        get() = pendingMessages

    /**
     * Each row's packet_id (for P2P) or correlation_id is compared with the reply's thread_id.
     * Every match posts a scroll, so when several match, the last matching index is where the list
     * ends.
     */
    override fun onReplyClicked(message: Message) {
        Timber.i("Clicked reply p2p message: $message")
        val messages: List<Message> = conversationAdapter.conversationMessages
        messages.forEachIndexed { index, item ->
            val itemId = if (message.isP2PMessage) item.packet_id else item.correlation_id
            if (itemId == message.thread_id) {
                Timber.i("Found matching reply packet id at index: $index")
                runOnUiThread { conversationView.scrollToPosition(index) }
            }
        }
    }

    /**
     * Every other row gets a partial SHOW_HIDE_DETAILS change. With 5 rows and position 2, rows 0,
     * 1, 3 and 4 are notified and the toggled row is not.
     */
    final override fun onDetailsToggled(position: Int) {
        val adapter = conversationAdapter
        for (i in 0 until adapter.itemCount) {
            if (i != position) {
                adapter.notifyItemChanged(i, MessageAdapterItemKind.SHOW_HIDE_DETAILS)
            }
        }
    }

    /**
     * Returns the adapter's live set. When the adapter has none, a new empty set is returned each
     * time, so changes to it are lost.
     */
    val selectedMessages: HashSet<Message>
        get() = conversationAdapter.selectedMessageSet ?: HashSet()

    /**
     * A long press flips selection mode and toggles the pressed message. A long press while
     * selecting therefore leaves selection mode.
     */
    override fun onMessageLongPressed(message: Message) {
        isMultiSelectMode = !isMultiSelectMode
        val adapter = conversationAdapter
        adapter.setMultiSelectMode(isMultiSelectMode)
        adapter.toggleSelection(message)
        invalidateOptionsMenu()
    }

    /**
     * A toast appears for each selected attachment that hasn't been downloaded, and the forward
     * screen still opens. Ids are sorted in ascending order, messages without an id are dropped,
     * and the result is sent with currentJid in a Bundle.
     */
    open fun forwardSelectedMessages() {
        for (message in selectedMessages) {
            if (message.attachment != null && message.attachment.local_path == null) {
                showToast(getString(R.string.download_before_forward))
            }
        }
        val msgIds = conversationAdapter.selectedMessageSet
            .sortedWith(compareBy { it.id })
            .mapNotNull { it.id }
            .toLongArray()
        val jid = currentJid
        val bundle = Bundle()
        bundle.putLongArray("EXTRA_MSG_IDS", msgIds)
        bundle.putString("EXTRA_CURRENT_JID", jid)
        forwardLauncher.launch(bundle)
    }

    /**
     * Recording is refused during a call. In selection mode nothing happens. Otherwise the message
     * currently loaded in the list player is posted as selected, and recording starts right away
     * or after the microphone dialog.
     */
    fun onRecordButtonClicked() {
        val model = viewModel
        if (model.peerHandlerService.isInCall(model.peerConnectionHelper.currentPeer)) {
            showToastRes(R.string.send_audio_while_on_call_disabled)
        } else if (!isMultiSelectMode) {
            val bus = EventBus.getDefault()
            val audioListener = conversationAudioProgressListener
            val playingMessage = audioListener.storage.findMessageById(audioListener.messageId)
            bus.post(BroadcastEvents.MessageSelectedEvent(playingMessage))

            if (viewModel.permissionService.hasMicrophonePermission()) {
                startRecording()
            } else {
                PermissionDialog.Launcher.show(this, arrayListOf("MICROPHONE")) { startRecording() }
            }
        }
    }

    /**
     * Back closes an open chooser first. When this activity is the task root, it opens the main
     * screen on the messages tab and finishes, instead of leaving the app.
     */
    override fun onBackPressed() {
        // Close chooser if opened
        if (chooserView.visibility == View.VISIBLE) {
            toggleChooser()
        } else if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java)
                .putExtra("EXTRA_SHOW_MESSAGES_TAB", true))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The theme depends on the configured profile name: two named profiles have their own styles
     * and all others use ConversationActivity. It is set before super.onCreate and setContentView
     * so the inflated views use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val profileName = AppConfig.getProfileName()
        setTheme(if (profileName == "ACME") {
            R.style.ConversationActivityEnvestnet
        } else if (profileName == "GLOBEX") {
            R.style.ConversationActivityWabash
        } else {
            R.style.ConversationActivity
        })

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_inner))

        // Any reply from an earlier instance is cleared here. onRestoreInstanceState runs later
        // and can restore it from the saved state.
        replyService.replyId = null

        moveToNewMessage = findViewById(R.id.move_to_new_message)

        seekBar = recordingPreviewSeekBar
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        cameraShortcut.setOnClickListener { onCameraClick() }
        galleryButton.setOnClickListener { onGalleryClick() }
        filesButton.setOnClickListener { showMultiAttachmentDialog() }
        locationButton.setOnClickListener { onLocationClick() }
        photoVideoButton.setOnClickListener { onCameraClick() }

        // When no edit is in progress, empty or blank text switches the action button to mic mode
        // (1) and any other text to send mode (0). The call-state dimming is then applied again.
        composeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (editingMessage == null) {
                    if (s.isNullOrBlank()) {
                        sendButtonMode = 1
                        actionImage.setImageResource(R.drawable.ic_mic)
                    } else {
                        showSendButton()
                    }
                    updateSendButtonState()
                }
            }
        })
        composeEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTrimmedMessage(false)
                true
            } else {
                false
            }
        }
        composeEditText.setOnClickListener {
            if (chooserView.visibility == View.VISIBLE) {
                toggleChooser()
            }
        }
        // Mode 0 sends, 2 submits the edit, and any other value, normally 1, starts recording.
        actionButtonLayout.setOnClickListener {
            when (sendButtonMode) {
                0 -> sendTrimmedMessage(false)
                2 -> submitEdit()
                else -> onRecordButtonClicked()
            }
        }

        // The preference is read once here, so changing it later affects only new instances of the
        // screen.
        if (preferences.getBoolean("allow_critical_messages", false)) {
            // A long press sends the message as critical
            actionButtonLayout.setOnLongClickListener {
                sendTrimmedMessage(true)
                true
            }
        }

        attachmentLayout.setOnClickListener { hideChooser() }
        moveToNewMessage.setOnClickListener {
            conversationView.scrollToPosition(conversationAdapter.itemCount - 1)
            ViewHelpers.hideView(moveToNewMessage)
        }

        // The files button is labelled as general files when exports are allowed and as PDF
        // otherwise.
        val exportString = if (preferences.getBoolean("allow_exports", false))
            getString(R.string.attachment_type_file) else getString(R.string.attachment_type_pdf)
        filesButton.setText(exportString)

        sendAudioButton.setOnClickListener(SendClickListener(this))
        cancelRecordingButton.setOnClickListener { resetAudioState() }

        // stackFromEnd keeps a short conversation at the bottom of the list, next to the compose
        // bar.
        conversationLayoutManager = LinearLayoutManager(this)
        conversationLayoutManager.stackFromEnd = true
        conversationView.layoutManager = conversationLayoutManager
        // Up to 50 off-screen rows are cached, and view types 2 to 5 each keep up to 50 recycled
        // holders.
        conversationView.setItemViewCacheSize(50)
        conversationView.recycledViewPool.setMaxRecycledViews(2, 50)
        conversationView.recycledViewPool.setMaxRecycledViews(3, 50)
        conversationView.recycledViewPool.setMaxRecycledViews(4, 50)
        conversationView.recycledViewPool.setMaxRecycledViews(5, 50)
        // RecyclerView rejects a change to stable ids once the adapter has observers, so this must
        // come before the adapter is attached below.
        conversationAdapter.setHasStableIds(true)
        // With no item animator, the once-a-second notifyItemChanged calls during audio playback
        // redraw rows without change animations.
        conversationView.itemAnimator = null

        conversationView.adapter = conversationAdapter
        conversationView.isNestedScrollingEnabled = false

        setupScrollListener()

        ViewHelpers.showView(findViewById(R.id.files_button))

        chooserView.setOnClickListener { toggleChooser() }

        // Use a custom title view in the action bar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.elevation = 0f
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setCustomView(R.layout.centered_title)
        }

        // Toggles preview playback based on whether the player is playing right now, and sets the
        // icon to match.
        recordingPreviewPlayPauseButton.setOnClickListener {
            if (audioPreviewProgressListener.mediaPlayer?.isPlaying == true) {
                audioPreviewProgressListener.pause()
                recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_play_light)
            } else {
                audioPreviewProgressListener.play()
                recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_pause_light)
            }
        }

        // The preview callbacks keep the icon and the seek bar in line with playback. On
        // completion the icon returns to play and progress to 0.
        audioPreviewProgressListener.onStartCallback = {
            recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_pause_light)
        }
        audioPreviewProgressListener.onPauseCallback = {
            recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_play_light)
        }
        audioPreviewProgressListener.onProgressCallback = { progress: Int ->
            seekBar.progress = progress
        }
        audioPreviewProgressListener.onCompleteCallback = {
            recordingPreviewPlayPauseButton.setImageResource(R.drawable.ic_play_light)
            seekBar.progress = 0
        }

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)

        // While a list audio message plays, the screen stays on. The proximity wake lock is
        // enabled when supported and acquired when enabled. Preview playback is paused so only one
        // clip plays at a time.
        conversationAudioProgressListener.onStart = { message: Message ->
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val proximityWakeLock = viewModel.screenLockManager
            if (proximityWakeLock.proximitySupported) {
                proximityWakeLock.enabled = true
            }
            if (proximityWakeLock.enabled) {
                proximityWakeLock.wakeLock.acquire()
            }
            audioPreviewProgressListener.pause()

            var isCurrentMessage = true
            if (message.id != conversationAudioProgressListener.messageId) {
                if (message.correlation_id != conversationAudioProgressListener.correlationId) {
                    isCurrentMessage = false
                }
            }
            val duration = conversationAudioProgressListener.getDuration()
            if (isCurrentMessage) {
                conversationAdapter.setAudioDuration(duration, message.id)
                // The row is refreshed every second, and rows no longer in the adapter (-1) are
                // skipped. The runnable keeps reposting itself until a pause, stop or complete
                // callback removes it.
                val progressUpdate = object : Runnable {
                    override fun run() {
                        val position = conversationAdapter.getPositionForMessageId(message.id)
                        if (position != -1) {
                            conversationAdapter.notifyItemChanged(position)
                        }
                        progressHandler.postDelayed(this, 1000L)
                    }
                }
                pendingProgressUpdate = progressUpdate
                progressHandler.post(progressUpdate)
            }
        }
        // The keep-screen-on flag and the wake lock are released on any pause. The row refresh
        // stops only when the paused message is the one the player has loaded.
        conversationAudioProgressListener.onPause = { message: Message ->
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val proximityWakeLock = viewModel.screenLockManager
            if (proximityWakeLock.enabled) {
                proximityWakeLock.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
            proximityWakeLock.enabled = false
            if (message.id == conversationAudioProgressListener.messageId) {
                pendingProgressUpdate?.let { progressHandler.removeCallbacks(it) }
            }
        }
        conversationAudioProgressListener.onStop = {
            pendingProgressUpdate?.let { progressHandler.removeCallbacks(it) }
        }
        // On completion the screen flag, the wake lock and the refresh are all cleared. The
        // finished row is redrawn once and its progress reset to 0.
        conversationAudioProgressListener.onComplete = {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val proximityWakeLock = viewModel.screenLockManager
            if (proximityWakeLock.enabled) {
                proximityWakeLock.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
            proximityWakeLock.enabled = false
            pendingProgressUpdate?.let { progressHandler.removeCallbacks(it) }
            val position = conversationAdapter.getPositionForMessageId(conversationAudioProgressListener.messageId)
            if (position != -1) {
                conversationView.post { conversationAdapter.notifyItemChanged(position) }
            }
            conversationAdapter.setAudioProgress(0, conversationAudioProgressListener.messageId)
        }

        // Swiping a row selects its message and opens the reply preview. Swipes are ignored while
        // recording.
        val swipeController = SwipeController(this, object : SwipeListener {
            override fun onSwiped(position: Int) {
                if (!isRecordingAudio) {
                    val holder = conversationView.findViewHolderForAdapterPosition(position) as MessageViewHolder
                    conversationAdapter.toggleSelection(holder.message)
                    showReplyPreview()
                }
            }
        })

        ItemTouchHelper(swipeController).attachToRecyclerView(conversationView)
    }

    /**
     * A delivery receipt refreshes the matching row by its stanza id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.ReceiptReceived) {
        refreshMessageReceipt(event.stanzaId)
    }

    /**
     * Informs the user that the attachment was too large to send.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: BroadcastEvents.MessageTooLargeEvent) {
        val context = applicationContext
        val contentView = findViewById<View>(android.R.id.content)
        val snackbar: Snackbar? = if (context != null && contentView != null) {
            Snackbar.make(contentView, "Your attachment is too large to send.", Snackbar.LENGTH_INDEFINITE).apply {
                setAction("Dismiss") { dismiss() }

                view.setBackgroundColor(ContextCompat.getColor(context, R.color.negative))
                setActionTextColor(ContextCompat.getColor(context, R.color.white))
            }
        } else {
            Timber.w("Cannot create snackbar as context/view is null")
            null
        }
        snackbar?.show()

        conversationAdapter.addPendingMessages(pendingMessagesList)

        val messages: List<Message>? = conversationAdapter.conversationMessages
        if (messages != null) {
            val len: Int = messages.size
            // The loop stops at the first unread message, so the list lands on the oldest unread
            // one.
            for (i in 0 until len) {
                if (messages[i].read_time == null) {
                    scrollToMessage(i, false)
                    return
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessageQueued(e: BroadcastEvents.MessageQueuedEvent) {
        updateMoveToNewVisibility()
    }

    /**
     * Only with a hardware keyboard does Enter act. In send mode it sends unless selecting, and in
     * edit mode it submits. In both modes the key is consumed. In record mode it falls through to
     * the default handling.
     */
    final override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS && keyCode == KeyEvent.KEYCODE_ENTER) {
            val mode = sendButtonMode
            if (mode == 0 || mode == 2) {
                if (!isMultiSelectMode && mode == 0) {
                    sendTrimmedMessage(false)
                } else if (mode == 2) {
                    submitEdit()
                }
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Opening the options menu closes the chooser. Returning true always lets the menu open.
     */
    final override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Close chooser if opened
        if (chooserView.visibility == View.VISIBLE) {
            toggleChooser()
        }
        return true
    }

    /**
     * The next onPostResume will pass smoothScroll = true to loadMessages, and getIntent returns
     * the new intent from now on.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        needsRestore = true
        setIntent(intent)
    }

    /**
     * Home takes the same root-task path as back. Copy and home-at-root return true at once, and
     * the other items fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (isTaskRoot) {
                    startActivity(Intent(this, MainActivity::class.java)
                        .putExtra("EXTRA_SHOW_MESSAGES_TAB", true))
                    finish()
                    return true
                }
            }
            R.id.burn -> confirmBurnMessage()
            R.id.copy -> {
                val message = singleSelectedMessage
                if (message != null) {
                    val body = message.body
                    val clipboardService = viewModel.clipboardService
                    // Text reaches the clipboard only when allow_text_copy_paste is set. Selection
                    // mode ends in both cases.
                    if (clipboardService.preferenceService.getBoolean("allow_text_copy_paste", false)) {
                        val data = ClipData.newPlainText("msgToCopy", body)
                        clipboardService.clipboardManager.setPrimaryClip(data)
                    }
                    isMultiSelectMode = false
                    updateSelectionMode()
                }
                return true
            }
            // Starting an edit shows the edit state in the menu, drops any reply, hides
            // attachments, focuses the field with the soft keyboard and switches to the tick
            // button.
            R.id.edit -> {
                if (selectedMessages.size == 1) {
                    editingMessage = selectedMessages.first()
                    val message = editingMessage
                    if (message != null && !message.body.isNullOrEmpty()) {
                        updateActionMenu()
                        hideReplyPreview()
                        ViewHelpers.hideView(attachmentLayout)
                        replyService.replyId = null
                        composeEditText.isEnabled = true
                        composeEditText.requestFocus()
                        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(composeEditText, InputMethodManager.SHOW_IMPLICIT)
                        showEditButton()
                        contentBar.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_opac_50))
                        // The body is filled in 200 ms later and the cursor placed after the last
                        // character.
                        composeEditText.postDelayed({
                            composeEditText.setText(message.body)
                            composeEditText.setSelection(composeEditText.text.length)
                        }, 200L)
                    }
                }
            }
            // After confirmation, the attachment is kept in viewModel.database and the system asks
            // where to create a document of the same MIME type. The result comes back under
            // request code 33446 to handleActivityResult.
            R.id.export -> {
                ConfirmationDialogs.create(this, R.string.export_confirm_title,
                    R.string.export_confirm_message, R.string.OK,
                    DialogInterface.OnClickListener { _, _ ->
                        val attachment = singleSelectedMessage?.attachment
                        if (attachment != null) {
                            viewModel.database = attachment
                            val createIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(attachment.mime)
                            startActivityForResult(createIntent, 33446)
                        }
                    }, null).show()
            }
            R.id.forward -> forwardSelectedMessages()
            R.id.imanage_export -> {
                if (viewModel.preferenceService.isIManageEnabled()) {
                    val msgIds = selectedMessages.mapNotNull { it.id }.toLongArray()
                    startActivity(Intent(this, IManageHostActivity::class.java).putExtra("SELECTED_MSG_IDS", msgIds))
                }
            }
            // Info opens with the packet id when the message has one, otherwise with the
            // correlation id, under the same PACKET_ID extra.
            R.id.info -> {
                if (selectedMessages.isEmpty()) {
                    showToastRes(R.string.select_messages)
                } else if (singleSelectedMessage?.packet_id != null) {
                    singleSelectedMessage?.packet_id?.let { packetId ->
                        startActivity(Intent(this, MessageInfoActivity::class.java).putExtra("PACKET_ID", packetId))
                    }
                } else {
                    singleSelectedMessage?.correlation_id?.let { correlationId ->
                        startActivity(Intent(this, MessageInfoActivity::class.java).putExtra("PACKET_ID", correlationId))
                    }
                }
            }
            R.id.reply -> showReplyPreview()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The draft is saved only when not editing. An edit in progress is discarded instead.
     */
    final override fun onPause() {
        super.onPause()
        // Save the message content
        if (editingMessage == null) {
            val jid = currentJid
            val text = composeEditText.text.toString()
            viewModel.preferenceService.saveDraft(jid, text)
        } else {
            cancelEdit()
        }

        // Recording and preview playback are stopped, the wake lock is released, selection mode is
        // cleared and temporary files are deleted every time the screen pauses.
        resetAudioState()

        val proximityWakeLock = viewModel.screenLockManager
        if (proximityWakeLock.enabled) {
            proximityWakeLock.wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
        proximityWakeLock.enabled = false
        isMultiSelectMode = false
        mediaPlayer?.release()
        EventBus.getDefault().post(AttachmentEvents.MediaCleanup())
        hideReplyPreview()
        fileService.deleteTemporaryFiles()
    }

    /**
     * The adapter is emptied before loadMessages, so pending messages are added to a fresh list.
     */
    override fun onPostResume() {
        super.onPostResume()

        conversationAdapter.setMessages(ArrayList())

        scheduleComposeFocus()
        loadMessages(needsRestore)
        needsRestore = false

        // Read receipts go out on the IO dispatcher for every incoming message without a read
        // time. The loop uses a copy, so adapter changes during the loop don't affect it.
        lifecycleScope.launch(Dispatchers.IO) {
            for (message in ArrayList(conversationAdapter.conversationMessages)) {
                if (!message.outgoing && message.read_time == null) {
                    sendReadReceipt(message)
                }
            }
        }
        // The launcher badge is cleared only when both the message and broadcast unread counts are
        // zero.
        if (messageRepository.getUnreadCount() == 0L) {
            if (broadcastMessageRepository.getUnreadCount() == 0L) {
                BadgeHelper.setBadge(0, this)
            }
        }
    }

    /**
     * The selection UI is reapplied only when no edit is running, because updateSelectionMode
     * would cancel the edit. Video and voice call items are hidden while recording.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (editingMessage == null) {
            updateSelectionMode()
        }
        updateActionMenu()
        if (isRecordingAudio) {
            val currentMenu = optionsMenu
            if (currentMenu != null && currentMenu.size() > 0) {
                optionsMenu?.findItem(R.id.launch_video_call)?.isVisible = !isRecordingAudio
                optionsMenu?.findItem(R.id.launch_voip_call)?.isVisible = !isRecordingAudio
            }
        }
        Timber.i("Message reply enabled? " + preferences.getBoolean("allow_message_replies", false))
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Runs after onCreate has cleared replyService.replyId, so a reply saved before recreation is
     * restored here.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The image uri and the reply id are persisted in onSaveInstanceState
        val uriStr = savedInstanceState.getString("IMAGE_URI")
        if (uriStr != null) {
            imageUri = Uri.parse(uriStr)
        }

        val replyId = savedInstanceState.getString("REPLY_ID")
        if (replyId != null) {
            val service = replyService
            Timber.i("[Reply] setting replyId to: $replyId")
            service.replyId = replyId
        }
    }

    override fun onResume() {
        super.onResume()

        if ("com.example.app".equals("com.example.secure", ignoreCase = true)) {
            chatBackground.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.custom_background))
        } else {
            chatBackground.setImageDrawable(null)
            chatBackground.background = AppCompatResources.getDrawable(this, R.drawable.chat_background)
        }

        // The chat background's layout height is set to the full display height in pixels.
        val size = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(size)
        val height = size.heightPixels
        chatBackground.layoutParams.height = height

        // With a hardware keyboard attached, the compose field takes focus right away.
        if (resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS) {
            Timber.d("Hardware keyboard available. Focusing on composeText")
            composeEditText.requestFocus()
        }

        updateSendButtonState()
        updateSelectionMode()

        // Record mode shows the mic, and every other mode, edit included, shows the send icon.
        actionImage.setImageResource(if (sendButtonMode == 1) R.drawable.ic_mic else R.drawable.ic_send)

        // Touching the compose field closes an open chooser. Returning false lets the field still
        // handle the touch.
        composeEditText.setOnTouchListener { _, _ ->
            if (chooserView.visibility == View.VISIBLE) {
                toggleChooser()
            }
            false
        }

        if (replyService.isReplying()) {
            showReplyPreview()
        }

        // The send button state is checked again once the lifecycle reaches STARTED.
        lifecycleScope.launchWhenStarted {
            updateSendButtonState()
        }
    }

    /**
     * The reply id is saved only while a reply is pending, and the image uri only when set.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        imageUri?.let { outState.putString("IMAGE_URI", it.toString()) }

        if (replyService.isReplying()) {
            outState.putString("REPLY_ID", replyService.replyId)
        }
    }

    /**
     * When disconnected, the subtitle shows the offline text. Otherwise it is set from
     * this.subtitle.
     */
    final override fun onStart() {
        super.onStart()
        val subtitle = this.subtitle
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (!viewModel.xmppConnectionService.isConnected()) {
                actionBar.subtitle = getString(R.string.you_are_offline)
            } else {
                actionBar.subtitle = subtitle
            }
            invalidateOptionsMenu()
        }
        isStarted = true
        val widthPixels = resources.displayMetrics.widthPixels
        // The chooser height is a quarter of the screen width: 1080 px wide gives 270 px.
        chooserView.layoutParams.height = widthPixels / 4
        screenshotObserver.startScreenshotDetection(permissionService)
    }

    /**
     * A recording file named by AudioHelper.fileName that still exists in filesDir is deleted when
     * the screen stops. Failures are only logged.
     */
    final override fun onStop() {
        super.onStop()
        // Delete an audio message file that was recorded but not sent
        if (AudioHelper.fileName != null) {
            val filesDir = SaltIMApplication.getInstance().applicationContext.filesDir
            val recording = File(filesDir, AudioHelper.fileName)
            if (recording.exists()) {
                if (recording.delete()) {
                    Timber.d("Deleted unused audio message file")
                } else {
                    Timber.d("Failed to delete unused ")
                }
            } else {
                Timber.w("No unused audio file to delete as it doesn't exist")
            }
        }

        conversationAdapter.stopAudio()
        screenshotObserver.job?.cancel(null)
        isStarted = false
    }

    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        actionButtonLayout.getLocationInWindow(viewLocation)
    }

    /**
     * The previewed message is the first selected one or, with nothing selected, the one found by
     * replyService.replyId. If a lookup fails or finds nothing, no preview is shown.
     */
    fun showReplyPreview() {
        // No need to show the reply preview if we aren't replying/have nothing selected
        if (!replyService.isReplying() && selectedMessages.isEmpty()) {
            return
        }
        val selected: HashSet<Message>? = conversationAdapter.selectedMessageSet
        var message: Message? = selected?.firstOrNull()
        if (message == null) {
            message = try {
                messageRepository.getMessageByPacketId(replyService.replyId)
            } catch (e: Exception) {
                null
            }
            if (message == null) {
                return
            }
        }

        // Only text-only messages go through textUtilsService formatting. Attachment previews use
        // the raw preview text.
        val formattedMessage: CharSequence? = if (message.attachment == null) {
            textUtilsService.formatText(MessagePreview.getPreviewText(this, message))
        } else {
            MessagePreview.getPreviewText(this, message)
        }

        val replyBinding = ReplyMessagePreviewBinding.inflate(layoutInflater)
        replyBinding.setItem(message)
        replyBinding.titleView.text = formattedMessage
        replyBinding.setEnabled(message.attachment != null)
        replyBinding.setHighlighted(true)
        replyBinding.setClickListener(replyPreviewClickListener)
        replyBinding.setBackground(AppCompatResources.getDrawable(this, R.drawable.bg_reply_compose_bg))
        replyBinding.setColor(ContextCompat.getColor(this, R.color.mainText))

        // The label is "you" for outgoing messages, then the contact's display name, then the
        // group member's nickname, and "unknown" as the last fallback.
        val senderName: String? = if (message.outgoing) {
            getString(R.string.you)
        } else if (contactRepository.getContact(message.related_jid) != null) {
            contactRepository.getDisplayName(message.related_jid)
        } else if (message.isGroupMessage) {
            groupMemberRepository.getMember(message.group_jid, message.related_jid)?.nickname
                ?: getString(R.string.unknown)
        } else {
            getString(R.string.unknown)
        }
        replyBinding.setLabel(senderName)

        // Outgoing replies use the accent colour for the active profile. Incoming P2P replies use
        // accent_new, and other incoming replies use the sender's avatar colour.
        val textColor: Int = if (message.outgoing) {
            if ("com.example.app".equals("com.example.secure", ignoreCase = true)) {
                ContextCompat.getColor(this, R.color.accent_new)
            } else if (isPartnerProfile()) {
                ContextCompat.getColor(this, R.color.accent_envestnet)
            } else if (AppConfig.getProfileName() == "GLOBEX") {
                ContextCompat.getColor(this, R.color.accent_wabash)
            } else {
                ContextCompat.getColor(this, R.color.accent)
            }
        } else {
            if (message.isP2PMessage) {
                ContextCompat.getColor(this, R.color.accent_new)
            } else {
                ChatStyles.ChatTextUtils.pickAvatarColor(message)
            }
        }

        replyBinding.setCount(textColor)
        replyBinding.setRatio(ChatStyles.ChatTextUtils.getTextChatScale())

        // The reply icon depends on the attachment MIME type. A thumbnail is loaded only for
        // downloaded PDFs, and the image view is hidden when no thumbnail can be made.
        if (message.attachment != null) {
            replyBinding.setIcon(AppCompatResources.getDrawable(this,
                AttachmentUtils.getReplyIcon(false, message.attachment.mime)))

            if (message.attachment.local_path != null) {
                if (fileService.isPdfMime(message.attachment.mime)) {
                    val pdfImage = fileService.getThumbnail(message.attachment)
                    val imagePreview = replyBinding.avatarView
                    if (pdfImage != null) {
                        Glide.with(imagePreview)
                            .load(pdfImage)
                            .into(imagePreview)
                    } else {
                        ViewHelpers.hideView(imagePreview)
                    }
                }
            }
        }

        val container: ViewGroup = replyContainer
        // The container is cleared before the preview is added, so only one preview shows.
        container.removeAllViews()
        container.addView(replyBinding.root)
        ViewHelpers.showView(container)

        val replyMessage: Message = message
        // The reply id is set on activityIOScope, not on the main thread. It uses the same rule as
        // sendEdit: packet_id for P2P, correlation_id otherwise.
        activityIOScope.launch {
            val service = replyService
            val replyId = (if (replyMessage.isP2PMessage) replyMessage.packet_id else replyMessage.correlation_id)!!
            Timber.i("[Reply] setting replyId to: $replyId")
            service.replyId = replyId
        }

        // A pending reply hides attachments, switches to the send button and leaves selection
        // mode. Through updateSelectionMode this also cancels any edit in progress.
        ViewHelpers.hideView(attachmentLayout)
        ViewHelpers.hideView(cameraShortcut)
        showSendButton()
        isMultiSelectMode = false
        updateSelectionMode()
    }

    fun refreshConversation() {
        runOnUiThread { conversationAdapter.notifyDataSetChanged() }
    }

    /**
     * Removes only the preview views. replyService.replyId is left as it is.
     */
    fun hideReplyPreview() {
        val container: ViewGroup = replyContainer
        container.removeAllViews()
        ViewHelpers.hideView(container)
    }

    /**
     * True only for one fixed profile name, the same one that picks the first theme in onCreate.
     */
    fun isPartnerProfile(): Boolean {
        return AppConfig.getProfileName() == "ACME"
    }

    /**
     * Handles the results coming back from the screens opened from the conversation
     *
     * @param requestCode - the request code from the other screen
     * @param resultCode - the result code from the other screen
     * @param data - Intent
     * @param jid - String
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, jid: String?) {
        if (requestCode == 33446 && resultCode == Activity.RESULT_OK) {
            // Write the exported attachment to the document the user created
            if (data?.data != null) {
                val uri = data.data
                val attachment = viewModel.database
                if (attachment != null) {
                    val exporter = exportUtils
                    // The chosen document is opened for writing, and the attachment is decrypted
                    // to a temporary file and copied into it. Both streams are closed by use.
                    contentResolver.openFileDescriptor(uri!!, "w")?.use { pfd ->
                        FileOutputStream(pfd.fileDescriptor).use { stream ->
                            val returnFile = applicationContext.contentResolver
                                .openInputStream(Uri.fromFile(fileService.decryptAttachmentToTemp(attachment, "")))
                            returnFile.use { AttachmentExporter.copyStream(AttachmentExporter.AttachmentType.FILE, it, stream) }
                        }
                    }
                    // Open the new or updated document uri
                    val openFileIntent = Intent(Intent.ACTION_VIEW, uri)
                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val acts: List<ResolveInfo> = packageManager.queryIntentActivities(openFileIntent, 0)
                    if (acts.isNotEmpty()) {
                        startActivity(openFileIntent)
                    } else {
                        showToastRes(R.string.no_apps_to_open_file)
                    }
                    viewModel.database = null
                }
            } else {
                Timber.w("Create document returned OK but with no uri.")
            }
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            Timber.w(getString(R.string.gallery_denied))
            return
        }
        if (data == null) {
            Timber.w("Returned null data. Cannot continue with sending picture")
            return
        }
        when (requestCode) {
            // Request 11, picked image: images go to CameraActivity, PDFs and videos to
            // handleAttachment, other types get a toast. In every case the list then scrolls to
            // the bottom.
            11 -> {
                Timber.d("Returning from PICK_IMAGE_REQUEST")
                val pic = data.data
                var mime: String? = null
                if (pic != null) {
                    mime = fileService.getMimeType(pic)
                }
                val isGif = fileService.isGifMime(mime)

                if (AttachmentUtils.isImage(mime)) {
                    startActivity(Intent(this, CameraActivity::class.java)
                        .putExtra("IMAGE", pic)
                        .putExtra("IS_GIF", isGif)
                        .putExtra("EXTRA_CONTACT_JID", jid)
                        .putExtra("TAKEN_VIA_CAMERA", false))
                } else if (fileService.isPdfMime(mime)) {
                    handleAttachment(pic)
                } else if (fileService.isVideoMime(mime)) {
                    handleAttachment(pic)
                } else {
                    showToastRes(R.string.no_file_permission)
                }
                scrollToBottom()
            }
            // Request 12, file chooser: a multi-pick arrives as clipData and a single pick as
            // data.data.
            12 -> {
                Timber.d("Returning from PICK_FILE_REQUEST")

                val clipData = data.clipData
                if (clipData != null) {
                    if (clipData.itemCount > 0) {
                        // A single image in clipData opens CameraActivity with IS_GIF false. More
                        // than five items open a confirmation dialog. Two to five items, or a
                        // single non-image, all go to handleAttachment.
                        if (clipData.itemCount == 1 && AttachmentUtils.isImage(fileService.getMimeType(clipData.getItemAt(0).uri))) {
                            startActivity(Intent(this, CameraActivity::class.java)
                                .putExtra("IMAGE", clipData.getItemAt(0).uri)
                                .putExtra("IS_GIF", false)
                                .putExtra("EXTRA_CONTACT_JID", jid)
                                .putExtra("TAKEN_VIA_CAMERA", false))
                        } else if (clipData.itemCount > 5) {
                            // Only the first five attachments are sent
                            val dialog = AlertDialog.Builder(this, R.style.CustomAppCompatAlertDialog)
                                .setTitle(R.string.multiple_file_selection)
                                .setMessage(R.string.multiple_attachment_limit_confirm)
                                .setCancelable(false)
                                .setPositiveButton(R.string.OK) { dialog, _ ->
                                    for (j in 0 until 5) {
                                        // On OK only indices 0 to 4 are sent: with 7 items, items
                                        // 0, 1, 2, 3 and 4 go out and 5 and 6 are dropped.
                                        if (clipData.itemCount > j) {
                                            handleAttachment(clipData.getItemAt(j).uri)
                                        }
                                    }
                                    dialog.dismiss()
                                }
                                .setNegativeButton(R.string.cancel) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .create()

                            dialog.setOnShowListener {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(ContextCompat.getColor(this, R.color.accent))
                            }
                            dialog.show()
                        } else {
                            for (j in 0 until clipData.itemCount) {
                                if (j < 5) {
                                    handleAttachment(clipData.getItemAt(j).uri)
                                } else {
                                    break
                                }
                            }
                        }
                        scrollToBottom()
                    }
                } else {
                    // A single pick without clipData is routed the same way: an image to
                    // CameraActivity, anything else to handleAttachment.
                    val pdf = data.data
                    if (pdf != null) {
                        if (AttachmentUtils.isImage(fileService.getMimeType(pdf))) {
                            startActivity(Intent(this, CameraActivity::class.java)
                                .putExtra("IMAGE", pdf)
                                .putExtra("IS_GIF", false)
                                .putExtra("EXTRA_CONTACT_JID", jid)
                                .putExtra("TAKEN_VIA_CAMERA", false))
                        } else {
                            handleAttachment(pdf)
                        }
                        scrollToBottom()
                    }
                }
            }
            13 -> {
                Timber.d("Returning from SEND_LOCATION_REQUEST")
                // Request 13, location: the returned URL is put in the compose field and sent
                // through sendTrimmedMessage with the returned critical flag, which also clears
                // the field and the reply preview.
                if (data.hasExtra("RESULT_URL")) {
                    val url = data.getStringExtra("RESULT_URL")
                    val critical: Boolean = data.getBooleanExtra("critical", false)
                    if (url != null) {
                        composeEditText.setText(url)
                        sendTrimmedMessage(critical)
                    }
                }
            }
        }
    }

    /**
     * The receipt id is the correlation_id for P2P messages when MPop is enabled, and packet_id in
     * all other cases. The message is marked read locally before the receipt event is posted.
     */
    fun sendReadReceipt(message: Message) {
        Timber.v("Sending read receipt with packetId: %s", message.packet_id)

        val packetId: String? = if (message.isP2PMessage) {
            if (preferences.isMPopEnabled()) message.correlation_id else message.packet_id
        } else {
            message.packet_id
        }

        messageRepository.markAsRead(message)
        EventBus.getDefault().post(BroadcastEvents.SendReadReceipt(packetId, message.related_jid))
    }

    /**
     * The first time, an explanation dialog opens the chooser on OK and stores a flag. Later times
     * show a short toast and open the chooser directly. Both use request code 12.
     */
    fun showMultiAttachmentDialog() {
        if (preferences.getBoolean("has_been_shown_multi_attachment_dialog", false)) {
            Toast.makeText(this, R.string.multiple_attachment_limit_warning_toast, Toast.LENGTH_SHORT).show()
            AttachmentUtils.openFileChooserMultiAttachment(this, 12)
        } else {
            val dialog = AlertDialog.Builder(this, R.style.CustomAppCompatAlertDialog)
                .setTitle(R.string.multiple_file_selection)
                .setMessage(R.string.multiple_attachment_limit_warning_dialog)
                .setCancelable(false)
                .setPositiveButton(R.string.OK) { dialog, _ ->
                    dialog.dismiss()
                    preferences.putBoolean("has_been_shown_multi_attachment_dialog", true)
                    AttachmentUtils.openFileChooserMultiAttachment(this, 12)
                }
                .create()

            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.accent))
            }
            dialog.show()
        }
    }

    /**
     * Playing list audio is stopped before the recorder starts. If startRecording throws
     * IOException, a failure toast is shown and the recorder is stopped, and the UI is not
     * switched.
     */
    fun startRecording() {
        try {
            conversationAdapter.stopAudio()
            AudioHelper.startRecording(this)
            isRecordingAudio = true
            invalidateOptionsMenu()
            contentBar.visibility = View.GONE
            recordingBar.visibility = View.VISIBLE
            val animationDot: View = recordingDot
            animationDot.startAnimation(AnimationUtils.loadAnimation(
                SaltIMApplication.getInstance().applicationContext, R.anim.fade_in_out_animation))

            // Finishing stops the timer and the recorder and shows the preview. The recording bar
            // stays until send or cancel calls resetRecordingUi.
            finishAudioRecordButton.setOnClickListener {
                recordingTimer?.cancel()
                AudioHelper.stopRecording(this)
                audioRecordingPreviewLayout.visibility = View.VISIBLE
            }
            // The counter restarts at 00:00 for each recording. The timer's first tick comes after
            // one second.
            recordingElapsedMillis = 0L
            recordingTimerView.text = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(0L))
            recordingTimerView.setTextColor(Color.BLACK)
            finishAudioRecordButton.visibility = View.VISIBLE
            val timer = Timer()
            recordingTimer = timer
            timer.scheduleAtFixedRate(ElapsedTimeTask(this), 1000L, 1000L)
        } catch (e: IOException) {
            showToastRes(R.string.recording_failed)
            AudioHelper.stopRecording(this)
        }
    }

    /**
     * Pending messages are added, the list scrolls to initialScrollPosition (see scrollToMessage),
     * and the last fully visible row is redrawn on the UI thread.
     */
    fun loadMessages(smoothScroll: Boolean) {
        val scrollToPos = initialScrollPosition

        conversationAdapter.addPendingMessages(pendingMessagesList)

        scrollToMessage(scrollToPos, smoothScroll)

        runOnUiThread {
            conversationAdapter.notifyItemChanged(conversationLayoutManager.findLastCompletelyVisibleItemPosition())
        }
    }

    /**
     * Hides the recording bar and restores the compose bar.
     */
    fun resetRecordingUi() {
        isRecordingAudio = false
        invalidateOptionsMenu()
        recordingBar.visibility = View.GONE
        contentBar.visibility = View.VISIBLE
        audioRecordingPreviewLayout.visibility = View.GONE
        recordBar.background = AppCompatResources.getDrawable(this, R.drawable.bg_chatbar)
    }

    /**
     * A status change refreshes the row found by the message's packet_id used as stanza id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.MessageStatusChanged) {
        val message = event.message
        if (message != null) {
            refreshMessageReceipt(message.packet_id)
        }
    }

    /**
     * The update is posted to the list, so it runs after the current layout pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.MessageUpdated) {
        val message = event.message
        Timber.i("SA-OMU message null? " + (message == null))
        if (message != null) {
            conversationView.post { conversationAdapter.updateMessage(message) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(event: BroadcastEvents.MessageEditedEvent) {
        val message = event.message
        Timber.i("Editing message null? " + (message == null))
        if (message != null) {
            conversationView.post { conversationAdapter.updateMessage(message) }
        }
    }

    /**
     * A changed id is looked up again so the row picks up the stored message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BroadcastEvents.MessageIdChanged) {
        refreshMessageReceipt(event.id)
    }

    /**
     * With a packet id, the adapter refreshes from it. Otherwise a positive message id is removed
     * from a copy of the list and from the selection, and the copy replaces the list. Selection
     * mode ends only when this event emptied a selection that existed before.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessagesDeletedEvent) {
        val hadSelection = conversationAdapter.getSelectedCount() > 0
        val packetId = event.packetId
        if (packetId != null) {
            conversationAdapter.refreshMessages(packetId)
        } else {
            val messageId = event.messageId
            if (messageId > 0L) {
                val adapter = conversationAdapter
                val list = ArrayList(adapter.conversationMessages)
                if (list.removeIf { it.id == messageId }) {
                    adapter.selectedMessageSet.removeIf { it.id == messageId }
                    adapter.setMessages(list)
                }
            }
        }
        conversationAdapter.notifyDataSetChanged()
        if (conversationAdapter.getSelectedCount() == 0 && hadSelection) {
            isMultiSelectMode = false
            invalidateOptionsMenu()
        } else {
            updateActionMenu()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: AttachmentEvents.AttachmentDownloadFail) {
        showToastRes(R.string.download_failed)
    }

    /**
     * The reload runs 1.5 seconds after the event, as loadMessages(false).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ConversationReloadEvent) {
        Handler().postDelayed({ loadMessages(false) }, 1500L)
    }

    /**
     * After the refresh, selection mode ends if a selection existed and is now empty. Otherwise
     * the action items are re-evaluated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessagesChangedEvent) {
        val hadSelection = conversationAdapter.getSelectedCount() > 0
        conversationAdapter.refreshMessages(null)
        if (conversationAdapter.getSelectedCount() == 0 && hadSelection) {
            isMultiSelectMode = false
            invalidateOptionsMenu()
        } else {
            updateActionMenu()
        }
    }

    /**
     * Each packet id is added to the uploading list at most once, and the row is redrawn with the
     * event's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentEvents.AttachmentUploading) {
        Timber.d("Attachment uploading - " + event.message.packet_id)
        val adapter = conversationAdapter
        val packetId = event.message.packet_id
        val uploading = adapter.uploadingPacketIds
        if (!uploading.contains(packetId)) {
            uploading.add(packetId)
        }
        adapter.updateMessage(event.message)
    }

    /**
     * The packet id leaves the uploading list and the row is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentEvents.AttachmentUploaded) {
        Timber.d("Attachment uploaded - " + event.message.packet_id)
        val adapter = conversationAdapter
        val packetId = event.message.packet_id
        adapter.uploadingPacketIds.remove(packetId)
        adapter.updateMessage(event.message)
    }

    /**
     * New attachment data reloads the list without smooth scrolling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: AttachmentEvents.AttachmentDataReceived) {
        loadMessages(false)
    }

    /**
     * Called when the user clicks the camera icon. Subclasses open the camera.
     */
    abstract fun onCameraClick()

    /**
     * Called when the user clicks the gallery icon. Subclasses open the gallery.
     */
    abstract fun onGalleryClick()

    /**
     * Called after a message has been handed off for sending.
     */
    abstract fun onMessageSent()

    /**
     * Hides the eight message action items. Items that the menu doesn't contain are skipped by the
     * safe calls.
     */
    companion object {
        @JvmStatic
        fun hideMessageActions(menu: Menu) {
            menu.findItem(R.id.reply)?.isVisible = false
            menu.findItem(R.id.copy)?.isVisible = false
            menu.findItem(R.id.info)?.isVisible = false
            menu.findItem(R.id.forward)?.isVisible = false
            menu.findItem(R.id.burn)?.isVisible = false
            menu.findItem(R.id.export)?.isVisible = false
            menu.findItem(R.id.imanage_export)?.isVisible = false
            menu.findItem(R.id.edit)?.isVisible = false
        }
    }
}
