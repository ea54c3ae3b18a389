/*
 * Binds one image message in a chat list. On bind it picks bubble drawables, shows or hides the
 * caption, sets click handlers and registers on the default EventBus. It then loads the image:
 * Glide first shows the stored thumbnail, and a GlobalScope IO coroutine runs ShowImageCoroutine
 * to load a high-res version and set it on the main thread. Because one registered holder receives
 * events for every message, each EventBus handler first matches the event to the bound message by
 * correlation id or packet id. Matching events switch userControls between the button and the
 * progress view, and on completion the image is shown again.
 */
package conversation.viewholder

import android.app.Activity
import android.os.Trace
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.chat2.RtlUtils.isRtlLayout
import app.files.FileService
import app.files.TextUtilsService
import app.messages.MessageRepository
import app.messaging.MpopService
import app.scope.ActivityIOScope
import app.ui.datetime.RelativeDateFormatter
import com.bumptech.glide.Glide
import com.jackandphantom.circularprogressbar.CircleProgressbar
import fenvotor.com.saltim.R
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ui.hasBody
import app.utils.formattedHtmlToSpannable
import events.AttachmentDownloadEvent
import events.MediaProgressEvent
import events.SendCompleteEvent
import events.SendStartedEvent
import events.UploadProgressEvent
import java.io.File
import app.device.PreferenceService

class ImageMessageViewHolder(
    view: View,
    timeService: RelativeDateFormatter,
    activityIOScope: ActivityIOScope,
    preferenceService: PreferenceService,
    val fileService: FileService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository
) : MessageViewHolder2(
    view,
    timeService,
    activityIOScope,
    preferenceService,
    mpopService,
    textUtilsService,
    messageRepository,
    groupRepository,
    groupMemberRepository,
    contactRepository
) {
    private val messageBody: TextView = view.findViewById(R.id.message_body)
    val messageImage: ImageView = view.findViewById(R.id.message_image)
    /**
     * Id of the attachment whose thumbnail was last loaded into messageImage; it stays null until
     * the first load. showImage uses it to skip reloading when a recycled holder is rebound to the
     * same attachment.
     */
    private var previewAttachmentId: Long? = null
    val uploadDownloadButton: ImageButton = view.findViewById(R.id.upload_download_button)
    private val uploadDownloadProgress: CircleProgressbar = view.findViewById(R.id.upload_download_progress)
    /**
     * Child 0 (USER_CONTROLS_BUTTON) holds uploadDownloadButton and child 1
     * (USER_CONTROLS_PROGRESS) holds the progress circle; displayedChild selects which one is
     * shown.
     */
    val userControls: ViewSwitcher = view.findViewById(R.id.user_controls)
    private val attachmentAction: CardView = view.findViewById(R.id.attachment_action)

    // Tick icon resource ids
    override fun getSentTickIcon() = R.drawable.ic_sent_tick_white
    override fun getReadTickIcon() = R.drawable.ic_read_tick_white
    override fun getDeliveredTickIcon() = R.drawable.ic_delivered_tick_white

    /**
     * Each listener is built once per holder and reused across binds; bind picks one by message
     * direction and multiselect state.
     */
    private val outgoingClickHandler = ViewImageClickListener(this, view)
    private val incomingClickHandler = ImageOrDownloadClickListener(this, view, preferenceService, messageRepository)
    private val longPressHandler = MessageLongClickListener2(this)

    private val unreadLayout: FrameLayout = view.findViewById(R.id.unread_layout)

    /**
     * Picks the multiselect overlay, following the same rules as updateBackground but with the
     * _multiselect drawables. For example, an outgoing message with caption "hi", LTR layout and
     * not forwarded gets bg_out_msg_img_caption_multiselect. An outgoing message counts as
     * captioned only if hasBody() is true and its body is not empty.
     */
    override fun updateForeground() {
        if (message.outgoing) {
            val hasBody = message.hasBody() && message.body.length > 0
            bubble.foreground = when {
                hasBody && isRtlLayout() && message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_forwarded_rtl_multiselect)
                }
                hasBody && !isRtlLayout() && message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_forwarded_multiselect)
                }
                hasBody && isRtlLayout() && !message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_rtl_multiselect)
                }
                hasBody && !isRtlLayout() && !message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_multiselect)
                }
                message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_forwarded_multiselect)
                }
                else -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_multiselect)
                }
            }
        } else {
            // Elvis binds tighter than >, so this reads (length ?: 0) > 0, and a null body counts
            // as no caption.
            val hasBody = message.body?.length ?: 0 > 0
            // The group-styled bubble is used for a group message that is not grouped with its
            // neighbour, and also for any forwarded message, group or not.
            val isGroup = (message.group_jid != null && !grouped) || message.forwarded

            bubble.foreground = when {
                isGroup && hasBody && isRtlLayout() -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_group_caption_rtl_multiselect)
                }
                isGroup && hasBody && !isRtlLayout() -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_group_caption_multiselect)
                }
                isGroup && !hasBody -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_group_multiselect)
                }
                !isGroup && hasBody && isRtlLayout() -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_caption_rtl_multiselect)
                }
                !isGroup && hasBody && !isRtlLayout() -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_caption_multiselect)
                }
                !isGroup && !hasBody -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_multiselect)
                }
                else -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_multiselect)
                }
            }
        }
        // The unread badge gets the overlay only while it is visible; a hidden badge keeps
        // whatever foreground it had.
        val v = unreadLayout
        if (v.visibility == View.VISIBLE) {
            v.foreground = AppCompatResources.getDrawable(v.context, R.drawable.bg_unread_icn_multiselect)
        }
    }

    override fun bind(
        message: Message2,
        grouped: Boolean,
        multiselect: Boolean,
        forSharingOnly: Boolean,
        keepDateVisible: Boolean,
        isPinnedMessage: Boolean
    ) {
        // The base bind runs first; showImage reads the inherited message property, not this
        // function's parameter.
        super.bind(message, grouped, multiselect, forSharingOnly, keepDateVisible, isPinnedMessage)
        Trace.beginSection("ImageMessageViewHolder.bind")
        Trace.beginSection("ImageMessageViewHolder.showImage")
        showImage()
        Trace.endSection()
        Trace.beginSection("ImageMessageViewHolder.showCaption")
        // A forwarded broadcast shows its text in the broadcast views. Otherwise those views are
        // hidden, so a recycled holder does not keep a previous broadcast's text.
        if (message.isForwardedBroadcastMessage()) {
            bindBroadcastText()
        } else {
            broadcastTitle.visibility = View.GONE
            broadcastBody.visibility = View.GONE
            val body = message.body
            if (body.isNullOrEmpty()) {
                messageBody.visibility = View.GONE
            } else {
                // In sharing-only mode the caption has no links, a tap selects the message and
                // long press does nothing.
                if (forSharingOnly) {
                    messageBody.setLinksClickable(false)
                    messageBody.autoLinkMask = 0
                    messageBody.setOnClickListener(selectClickListener)
                    messageBody.setOnLongClickListener(null)
                } else {
                    messageBody.setLinksClickable(true)
                    messageBody.autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS or Linkify.MAP_ADDRESSES
                    messageBody.setOnClickListener(normalClickListener)
                    messageBody.setOnLongClickListener(longClickListener)
                }
                // TextView applies autoLinkMask when text is set, so the mask must be assigned
                // before this line for links to appear.
                messageBody.text = body.formattedHtmlToSpannable()
                // Without LinkMovementMethod the link spans would show but not react to taps.
                messageBody.movementMethod = LinkMovementMethod.getInstance()
                messageBody.setTextSize(getTextSize())
                messageBody.visibility = View.VISIBLE
            }
        }
        Trace.endSection()

        // In multiselect mode a click selects the message and long clicks are ignored.
        bubble.setOnClickListener(
            if (multiselect) {
                selectClickListener
            } else {
                if (message.outgoing) {
                    outgoingClickHandler
                } else {
                    incomingClickHandler
                }
            }
        )
        bubble.setOnLongClickListener(
            if (multiselect) {
                null
            } else {
                longPressHandler
            }
        )

        // Progress events only arrive while registered on the event bus.
        Trace.beginSection("ImageMessageViewHolder.registerForEventBus")
        // EventBus throws if an object registers twice, and bind runs again each time a recycled
        // holder is reused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        Trace.endSection()

        // A new listener is built on every bind because it captures the message being bound.
        val clickListener = DownloadClickListener(this, message)
        uploadDownloadButton.setOnClickListener(clickListener)
        Trace.endSection()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MediaProgressEvent) {
        // Events for every message reach every registered holder; only the one for this message's
        // correlation id is handled.
        if (event.correlationId != message.correlation_id) {
            return
        }

        val progress = event.progress
        // At 100 or more the download is treated as finished: the action card is hidden and the
        // image is reloaded. Otherwise, for example at 42, the progress view shows 42f.
        if (progress >= 100) {
            attachmentAction.visibility = View.GONE

            // Set the image once it has downloaded.
            showImage()
        } else {
            userControls.displayedChild = USER_CONTROLS_PROGRESS
            uploadDownloadProgress.setProgress(progress.toFloat())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentDownloadEvent) {
        if (event.correlationId != message.correlation_id) {
            return
        }

        if (event.success) {
            // The new local path is written onto the attachment so that later showImage and
            // updateBackground calls see the file. On failure the button comes back so the
            // download can be started again.
            message.attachment.local_path = event.localPath
            attachmentAction.visibility = View.GONE
            showImage()
        } else {
            userControls.displayedChild = USER_CONTROLS_BUTTON
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UploadProgressEvent) {
        // Upload events are matched by packet id, while download events are matched by correlation
        // id.
        if (event.packetId != message.packet_id) {
            return
        }

        userControls.displayedChild = USER_CONTROLS_PROGRESS
        uploadDownloadProgress.setMaxProgress(event.maxProgress)
        uploadDownloadProgress.setProgress(event.progress)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentEvents.AttachmentUploaded) {
        if (event.message.packet_id == message.packet_id) {
            // showImage is queued on the view's message queue instead of running inside the event
            // callback.
            attachmentAction.post { this.showImage() }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SendStartedEvent) {
        if (event.packetId != message.packet_id) {
            return
        }

        userControls.displayedChild = USER_CONTROLS_PROGRESS
        // The maximum is set to 0 when sending starts; UploadProgressEvent later sets the real
        // maximum together with the progress.
        uploadDownloadProgress.setMaxProgress(0f)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SendCompleteEvent) {
        if (event.packetId != message.packet_id) {
            return
        }

        // Once sending completes the progress view is replaced by the button.
        userControls.displayedChild = USER_CONTROLS_BUTTON
    }

    /**
     * Chooses the bubble background by direction, caption, forwarding, group and RTL. It also sets
     * the upload/download controls. For outgoing messages only hasBody() decides the caption
     * variant, with no length check as in updateForeground. groupFlags here plays the role of
     * grouped there.
     */
    override fun updateBackground(groupFlags: Boolean) {
        if (this.message.outgoing) {
            val hasBody = message.hasBody()
            bubble.background = when {
                hasBody && isRtlLayout() && message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_forwarded_rtl)
                }
                hasBody && !isRtlLayout() && message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_forwarded)
                }
                hasBody && isRtlLayout() && !message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption_rtl)
                }
                hasBody && !isRtlLayout() && !message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_caption)
                }
                message.forwarded -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img_forwarded)
                }
                else -> {
                    AppCompatResources.getDrawable(itemView.context, R.drawable.bg_out_msg_img)
                }
            }

            val remoteUrl = message.attachment.url
            val localPath = message.attachment.local_path

            // Might not have been uploaded yet
            if (remoteUrl == null) {
                userControls.displayedChild = USER_CONTROLS_PROGRESS
                uploadDownloadButton.setImageResource(R.drawable.ic_arrow_up)
            } else {
                userControls.displayedChild = USER_CONTROLS_BUTTON
                uploadDownloadButton.setImageResource(R.drawable.ic_download)
            }

            // The action card stays visible unless the attachment is uploaded and its local file
            // exists. For example, with the URL set but the file at local_path deleted, it is
            // VISIBLE.
            attachmentAction.visibility = if (remoteUrl == null || localPath == null || File(localPath)
                .exists().not()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            val hasBody = message.body?.length ?: 0 > 0
            val isGroup = (message.group_jid != null && !groupFlags) || message.forwarded
            bubble.background =
                    when {
                        isGroup && hasBody && isRtlLayout() -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_group_caption_rtl)
                        isGroup && hasBody && !isRtlLayout() -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_group_caption)
                        isGroup && !hasBody -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_group)
                        !isGroup && hasBody && isRtlLayout() -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_caption_rtl)
                        !isGroup && hasBody && !isRtlLayout() -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img_caption)
                        !isGroup && !hasBody -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img)
                        else -> AppCompatResources.getDrawable(itemView.context, R.drawable.bg_inc_msg_img)
                    }

            // For incoming messages only the local file matters: with no path, or a path whose
            // file is missing, the card is shown.
            val localPath = message.attachment.local_path
            attachmentAction.visibility = if (localPath == null || File(localPath)
                .exists().not()
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Shows the attachment image. A GIF is decrypted to a temp file and loaded by Glide on every
     * call. Any other type shows the thumbnail at once and then starts a background load of the
     * high-res image, but only when the view is empty or now holds a different attachment.
     */
    private fun showImage() {
        Trace.beginSection("ImageMessageViewHolder.showImage")
        val message = this@ImageMessageViewHolder.message

        // The context is cast to Activity. No load is started once that activity is destroyed,
        // since Glide.with rejects a destroyed activity.
        if (!(itemView.context as Activity).isDestroyed) {
            // GIFs skip the previewAttachmentId check, so each call decrypts and loads the file
            // again.
            val isGif = message.attachment.mime == "image/gif"
            if (isGif) {
                val tempFile = fileService.decryptAttachmentToTemp(message.attachment, "gif")
                Glide.with(itemView.context)
                    .load(tempFile)
                    .centerCrop()
                    .into(messageImage)
            } else if (messageImage.drawable == null || previewAttachmentId != message.attachment.id) {
                previewAttachmentId = message.attachment.id
                // The stored thumbnail_data gives an immediate low-res preview while the full
                // image loads.
                Glide.with(itemView.context).load(message.attachment.thumbnail_data).centerCrop().into(messageImage)
                // Load the full image in the background.
                GlobalScope.launch(Dispatchers.IO) {
                    // `this` is the launched coroutine's scope. ShowImageCoroutine uses it to
                    // switch to Main, and there it sets the drawable only if the holder still
                    // shows the same attachment id.
                    ShowImageCoroutine(this, this@ImageMessageViewHolder, message).invokeSuspend()
                }
            }
        }
        Trace.endSection()
    }

    companion object {
        /**
         * These values index userControls' children and must match their order in the layout.
         */
        private const val USER_CONTROLS_BUTTON = 0
        private const val USER_CONTROLS_PROGRESS = 1
    }
}
