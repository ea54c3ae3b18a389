/*
 * Binds a video message into a conversation row: a thumbnail preview, an optional caption or
 * forwarded-broadcast text, a play or download button, and bubble backgrounds and multiselect
 * foregrounds chosen by direction, caption, RTL layout, forwarding and group state. bind fills the
 * views, picks click handlers through bindClickListeners and registers the holder with the default
 * EventBus once. After that, upload, send, download and media-progress events arrive on the main
 * thread and switch the ViewSwitcher between its two children, matching events on the bound
 * message's packet_id or correlation_id. The preview shows the stored thumbnail at once and then
 * swaps in a high-resolution thumbnail fetched on an IO coroutine, guarded by previewAttachmentId
 * so that a rebound holder keeps its own image.
 */
package conversation.viewholder

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.content.res.AppCompatResources

import com.bumptech.glide.Glide
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.makeramen.roundedimageview.RoundedImageView
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.ViewVideoActivity

import app.attachments.DownloadAttachmentTask
import app.files.FileService
import app.files.TextUtilsService
import events.AttachmentDownloadEvent
import events.MediaProgressEvent
import events.SendCompleteEvent
import events.SendStartedEvent
import events.UploadProgressEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import listeners.HolderClickListener
import app.chat2.RtlUtils
import app.messages.MessageRepository
import app.messaging.MpopService
import app.device.PreferenceService
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import fenvotor.com.saltim.R
import app.scope.ActivityIOScope
import app.ui.datetime.ConversationSettings
import app.ui.datetime.RelativeDateFormatter
import app.utils.formattedHtmlToSpannable
import ui.hasBody
import ui.attachmentFileExists
import ui.ViewHelpers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Most services go straight to MessageViewHolder2; fileService is also kept as a property because
 * showVideoPreview and startDownload need it here.
 */
internal class VideoMessageViewHolder(
        view: View,
        timeService: RelativeDateFormatter,
        systemService: ConversationSettings,
        activityIOScope: ActivityIOScope,
        preferenceService: PreferenceService,
        val fileService: FileService,
        mpopService: MpopService,
        textUtilsService: TextUtilsService,
        messageRepository: MessageRepository,
        groupRepository: GroupRepository,
        groupMemberRepository: GroupMemberRepository,
        contactRepository: ContactRepository
) : MessageViewHolder2(view, timeService, activityIOScope, preferenceService, mpopService, textUtilsService, messageRepository, groupRepository, groupMemberRepository, contactRepository) {

    /**
     * These are the values returned by the tick-icon overrides below: getReadTickIcon returns
     * downloadIconRes, getDeliveredTickIcon returns playIconRes and getSentTickIcon returns
     * uploadIconRes.
     */
    val downloadIconRes = R.drawable.ic_read_tick_white
    val playIconRes = R.drawable.ic_delivered_tick_white
    val uploadIconRes = R.drawable.ic_sent_tick_white

    val messageBody: TextView = view.findViewById(R.id.message_body)
    val messagePreview: RoundedImageView = view.findViewById(R.id.message_video_preview)
    /**
     * The event handlers below show child 1 while an upload, send or download is in progress and
     * child 0 once it ends.
     */
    val userControls: ViewSwitcher = view.findViewById(R.id.user_controls)
    val playButton: ImageButton = view.findViewById(R.id.play_button)
    val uploadDownloadProgress: CircleProgressbar = view.findViewById(R.id.upload_download_progress)
    val unreadLayout: FrameLayout = view.findViewById(R.id.unread_layout)

    /**
     * retryClickListener is handed out by bindClickListeners only for outgoing messages whose
     * attachment has a key, a local_path and a url.
     */
    val retryClickListener = View.OnClickListener { startDownload() }
    val downloadClickListener = HolderClickListener(this, 2)
    val openVideoClickListener = OpenAudioClickListener(view, this)
    val longClickListener2 = LongPressListener(this, 0)
    /**
     * Holds the id of the attachment whose preview was last requested. showVideoPreview compares
     * it to skip reloading the same attachment and to drop a late high-resolution result after the
     * holder was rebound.
     */
    private var previewAttachmentId: Long? = null

    /**
     * Everything after super.bind reads this.message rather than the message parameter. The
     * registration check matters because bind runs on every rebind, and EventBus throws if the
     * same subscriber is registered twice.
     */
    override fun bind(message: Message2, grouped: Boolean, selectMode: Boolean, showTime: Boolean, showStatus: Boolean, isLast: Boolean) {

        super.bind(message, grouped, selectMode, showTime, showStatus, isLast)
        showVideoPreview()

        if (this.message.hasBody()) {
            // In select mode, links are disabled and a tap on the caption selects the message.
            // Otherwise links are auto-detected and the normal and long-click listeners are
            // attached.
            if (selectMode) {
                messageBody.setLinksClickable(false)
                messageBody.setAutoLinkMask(0)
                messageBody.setOnClickListener(selectClickListener)
                messageBody.setOnLongClickListener(null)
            } else {

                messageBody.setLinksClickable(true)
                messageBody.setAutoLinkMask(Linkify.ALL)
                messageBody.setOnClickListener(normalClickListener)
                messageBody.setOnLongClickListener(longClickListener)
            }

            messageBody.setTextSize(getTextSize())
            val body = this.message.body
            val spannableString = body.formattedHtmlToSpannable()
            messageBody.setText(spannableString)
            // Without LinkMovementMethod, the link spans in the converted HTML would not respond
            // to taps.
            messageBody.movementMethod = LinkMovementMethod.getInstance();
            ViewHelpers.showView(messageBody)
        } else {
            ViewHelpers.hideView(messageBody)
        }

        // This has to run after the caption block above, because for forwarded broadcast messages
        // it hides messageBody, and an earlier call would be undone by showView.
        bindBroadcastText()
        bindClickListeners(selectMode)

        // A missing local file means the button offers a download; once the file is present it
        // offers playback.
        if (!message.attachmentFileExists()) {
            playButton.setImageResource(R.drawable.ic_download)
        } else {
            playButton.setImageResource(R.drawable.ic_play_dark)
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun getDeliveredTickIcon(): Int {
        return playIconRes
    }


    override fun getReadTickIcon(): Int {
        return downloadIconRes
    }

    override fun getSentTickIcon(): Int {
        return uploadIconRes
    }

    /**
     * Outgoing messages take one of six drawables. For example, with a caption, LTR and not
     * forwarded, the result is bg_out_msg_img_caption; with no caption and forwarded, it is
     * bg_out_msg_img_forwarded regardless of RTL. Incoming messages use the group variant when
     * group_jid is set and the row is not grouped, or when the message is forwarded.
     */
    override fun updateBackground(grouped: Boolean) {
        val outgoing = message.outgoing
        if (outgoing) {
            val hasBody = message.hasBody()
            val rtl = RtlUtils.isRtlLayout()
            val forwarded = message.forwarded
            val bg = if (hasBody && rtl && forwarded) R.drawable.bg_out_msg_img_caption_forwarded_rtl else (if (hasBody && !rtl && forwarded) R.drawable.bg_out_msg_img_caption_forwarded else (if (hasBody && rtl && !forwarded) R.drawable.bg_out_msg_img_caption_rtl else (if (hasBody && !rtl && !forwarded) R.drawable.bg_out_msg_img_caption else (if (forwarded) R.drawable.bg_out_msg_img_forwarded else R.drawable.bg_out_msg_img))))
            bubble.setBackground(AppCompatResources.getDrawable(itemView.context, bg))
        } else {
            // On the incoming side the caption test is a null-or-length check on body, not
            // hasBody().
            val hasBody = message.body != null && message.body.length > 0
            val isGroupMessage = message.group_jid != null && !grouped
            val rtl = RtlUtils.isRtlLayout()
            val forwarded = message.forwarded

            val bg = if (isGroupMessage || forwarded) {
                (when {
                    hasBody && rtl -> R.drawable.bg_inc_msg_img_group_caption_rtl
                    hasBody && !rtl -> R.drawable.bg_inc_msg_img_group_caption
                    else -> R.drawable.bg_inc_msg_img_group
                })
            } else {
                (when {
                    hasBody && rtl -> R.drawable.bg_inc_msg_img_caption_rtl
                    hasBody && !rtl -> R.drawable.bg_inc_msg_img_caption
                    else -> R.drawable.bg_inc_msg_img
                })
            }
            bubble.setBackground(AppCompatResources.getDrawable(itemView.context, bg))
        }
    }

    /**
     * Splits the body at the first blank line into a title and a body. For example,
     * "News\n\nHello" gives the title "News" and the body "Hello". With no blank line, the whole
     * body becomes the title and gets 8dp of bottom padding instead. broadcastBody is made visible
     * only when its text is non-empty; otherwise its visibility is left as it was.
     */
    override fun bindBroadcastText() {
        if (message.isForwardedBroadcastMessage()) {
            val split = message.body.split("\n\n", limit = 2)
            if (split.size == 2) {
                broadcastBody.text = split[1].formattedHtmlToSpannable()
                if (broadcastBody.text.isNotEmpty()) {
                    broadcastBody.textSize = getTextSize()
                    broadcastBody.visibility = View.VISIBLE
                }
            } else {
                // 8dp is converted to pixels with the application's display metrics, so at a
                // density of 2.0 this is 16px.
                val px8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, SaltIMApplication.AppHelper.getInstance().applicationContext.getResources().getDisplayMetrics()).toInt()
                broadcastTitle.setPadding(0, 0, 0, px8)
            }
            broadcastTitle.text = split[0]
            broadcastTitle.textSize = getTextSize()
            broadcastTitle.visibility = View.VISIBLE
            // The caption view is hidden because its text is shown through the broadcast title and
            // body instead.
            messageBody.visibility = View.GONE
        } else {
            broadcastTitle.visibility = View.GONE
            broadcastBody.visibility = View.GONE
        }
    }

    /**
     * Mirrors updateBackground with the multiselect drawables, but an outgoing caption here also
     * requires a non-empty body. The unread overlay gets its multiselect foreground only while it
     * is visible.
     */
    override fun updateForeground() {
        val outgoing = message.outgoing

        if (outgoing) {
            val hasCaption = message.hasBody() && message.body.isNotEmpty()
            val rtl = RtlUtils.isRtlLayout()
            val forwarded = message.forwarded
            val bg = if (hasCaption && rtl && forwarded) R.drawable.bg_out_msg_img_caption_forwarded_rtl_multiselect else (if (hasCaption && !rtl && forwarded) R.drawable.bg_out_msg_img_caption_forwarded_multiselect else (if (hasCaption && rtl && !forwarded) R.drawable.bg_out_msg_img_caption_rtl_multiselect else (if (hasCaption && !rtl && !forwarded) R.drawable.bg_out_msg_img_caption_multiselect else (if (forwarded) R.drawable.bg_out_msg_img_forwarded_multiselect else R.drawable.bg_out_msg_img_multiselect))))
            bubble.setForeground(AppCompatResources.getDrawable(itemView.context, bg))

        } else {
            // Elvis binds tighter than comparison, so this reads as (length or 0) > 0, and a null
            // body counts as no caption.
            val hasCaption = message.body?.length ?: 0 > 0
            val isGroup = message.group_jid != null && !grouped
            val isForwarded = message.forwarded

            val groupOrForwarded = isGroup || isForwarded
            val rtl = RtlUtils.isRtlLayout()

            val bg = if (groupOrForwarded && hasCaption && rtl) R.drawable.bg_inc_msg_img_group_caption_rtl_multiselect //Group or forwarded, have caption, RTL
            else if (groupOrForwarded && hasCaption && !rtl) R.drawable.bg_inc_msg_img_group_caption_multiselect //Group or forwarded, have caption, !RTL
            else if (groupOrForwarded && !hasCaption) R.drawable.bg_inc_msg_img_group_multiselect //Group or forwarded, no caption
            else if (!groupOrForwarded && hasCaption && rtl) R.drawable.bg_inc_msg_img_caption_rtl_multiselect //Not group or forwarded, have caption, RTL
            else if (!groupOrForwarded && hasCaption && !rtl) R.drawable.bg_inc_msg_img_caption_multiselect //Not group or forwarded, have caption, !RTL
            else R.drawable.bg_inc_msg_img_multiselect //no caption

            bubble.setForeground(AppCompatResources.getDrawable(itemView.context, bg))
        }

        if (unreadLayout.visibility == View.VISIBLE) {
            unreadLayout.setForeground(AppCompatResources.getDrawable(unreadLayout.context, R.drawable.bg_unread_icn_multiselect))
        }
    }

    /**
     * Opens the video viewer with this message's attachment id; the flag and the zero offset are
     * passed through unchanged.
     */
    fun openVideo() {
        ViewVideoActivity.ViewVideoLauncher.start(itemView.context, message.attachment_id.toLong(), true, 0L)
    }

    /**
     * Makes the progress view visible before deciding, so the download path starts with the
     * progress shown. The existing-file path hides it again at once.
     */
    fun startDownload() {
        uploadDownloadProgress.let {
            ViewHelpers.showView(it)
            // If the file is already on disk, no download is needed: signal the media change, hide
            // the progress and open the video at once. Otherwise it is downloaded.
            if (message.attachmentFileExists()) {
                EventBus.getDefault().post(AttachmentEvents.MediaChanged(message.attachment_id.toLong()))
                ViewHelpers.hideView(it)
                openVideo()
            } else DownloadAttachmentTask(message, fileService, preferenceService, messageRepository).execute()
        }
    }

    /**
     * Chooses one listener by precedence. Outside select mode, a present file with both url and
     * key opens the video. Select mode always selects. Otherwise, an attachment with key,
     * local_path and url gives retry for outgoing messages or download for incoming ones. An
     * outgoing message with its file present but without those fields gets no listener, and
     * anything else gets download. For example, an incoming message with no file and a null key
     * gets downloadClickListener.
     */
    fun bindClickListeners(selectMode: Boolean) {
        val listener: View.OnClickListener?
        if (!selectMode && message.attachmentFileExists() && !message.attachment.url.isNullOrEmpty() && !message.attachment.key.isNullOrEmpty()) {
            listener = openVideoClickListener
        } else if (selectMode) {
            listener = selectClickListener
        } else {
            if (!message.attachment.key.isNullOrEmpty() && !message.attachment.local_path.isNullOrEmpty() && !message.attachment.url.isNullOrEmpty()) {
                listener = if (message.outgoing) {
                    retryClickListener
                } else {
                    downloadClickListener
                }
            } else if (message.outgoing && message.attachmentFileExists()) {
                listener = null
            } else {
                listener = downloadClickListener
            }
        }
        playButton.setOnClickListener(listener)
        bubble.setOnClickListener(listener)
        // Long press is only wired outside select mode; passing null clears any earlier long-click
        // listener.
        val longListener = if (!selectMode) longClickListener2 else null
        bubble.setOnLongClickListener(longListener)
    }

    /**
     * Requires the item view's context to be an Activity, since the cast fails otherwise.
     * Returning early when it is destroyed keeps Glide.with from being called on a destroyed
     * activity, which Glide rejects.
     */
    fun showVideoPreview() {
        if ((itemView.context as Activity).isDestroyed) {
            return
        }
        // Reloads only when nothing is shown yet or the holder now displays a different attachment
        // than last time.
        if (messagePreview.drawable == null || previewAttachmentId != message.attachment.id) {
            val attachment = message.attachment
            previewAttachmentId = attachment.id
            Glide.with(itemView.context).load(attachment.thumbnail_data).centerCrop().into(messagePreview)
            // The GlobalScope coroutine is not tied to the holder's lifetime. The main-thread
            // block therefore compares previewAttachmentId with the captured attachment id and
            // discards the bitmap if the holder has since been bound to another attachment.
            GlobalScope.launch(Dispatchers.IO) {
                val bitmap = fileService.getHighResThumbnail(attachment)
                val bitmapDrawable = BitmapDrawable(itemView.context.getResources(), bitmap)
                launch(Dispatchers.Main) {
                    val current = messagePreview.drawable
                    if (current != bitmapDrawable && previewAttachmentId == attachment.id) {
                        messagePreview.setImageDrawable(bitmapDrawable)
                    }
                }
            }
        }
    }

    /**
     * Matched by packet_id; it switches to the progress child and copies the event's maximum and
     * current progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UploadProgressEvent) {
        if (event.packetId == message.packet_id) {
            userControls.displayedChild = 1
            uploadDownloadProgress.let {
                it.maxProgress = event.maxProgress
                it.progress = event.progress
            }
        }
    }

    /**
     * Runs for every AttachmentDownloadEvent without a correlation check, in addition to the
     * correlation-checked handler below, and posts ActionRunnable to the item view after one
     * second.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadAttachmentComplete(e: AttachmentDownloadEvent) {
        itemView.postDelayed(ActionRunnable(this, 0), 1000)
    }

    /**
     * Returns to child 0 whether the download succeeded or not. Only on success does it store the
     * new local path, show the play icon and rebind listeners as if select mode were off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentDownloadEvent) {
        if (event.correlationId != message.correlation_id) {
            return;
        }

        userControls.displayedChild = 0;
        if (event.success) { // Download complete
            message.attachment.local_path = event.localPath;
            playButton.setImageResource(R.drawable.ic_play_dark);
            bindClickListeners(false);
        }
    }

    /**
     * Any progress of 100 or more counts as finished. For example, 40 shows the progress child at
     * 40, while 100 restores child 0 and the play icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MediaProgressEvent) {
        if (event.correlationId != message.correlation_id) {
            return;
        }

        val progress = event.progress;
        if (progress >= 100) {
            userControls.displayedChild = 0;
            playButton.setImageResource(R.drawable.ic_play_dark);

        } else {
            userControls.displayedChild = 1;
            uploadDownloadProgress.setProgress(progress.toFloat());
        }
    }

    /**
     * Shows the progress child and resets its maximum to 0 when sending of this message starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SendStartedEvent) {
        if (event.packetId == message.packet_id) {
            userControls.displayedChild = 1
            uploadDownloadProgress.let {
                it.maxProgress = 0f
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SendCompleteEvent) {
        if (event.packetId == message.packet_id) {
            userControls.displayedChild = 0
        }
    }

    /**
     * Replaces the bound message with the uploaded one, so bindClickListeners sees the
     * attachment's current url and key. showVideoPreview reloads the preview if the attachment id
     * changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentEvents.AttachmentUploaded) {
        if (event.message.packet_id == message.packet_id) {
            message = event.message
            userControls.displayedChild = 0
            showVideoPreview()
            bindClickListeners(false)
        }
    }

    /**
     * Applies to every registered holder regardless of message: it shows the play button, hides
     * the progress and re-runs the preview check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMediaCleanup(cleanup: AttachmentEvents.MediaCleanup) {
        ViewHelpers.showView(playButton)
        ViewHelpers.hideView(uploadDownloadProgress)
        showVideoPreview()
    }
}
