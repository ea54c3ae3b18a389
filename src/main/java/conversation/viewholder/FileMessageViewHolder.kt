/*
 * Binds a chat message that carries a file attachment: its name, type label, size, icon and, for
 * PDFs, a preview image, plus the tap listener that fits the current mode. During bind the holder
 * registers itself on the default EventBus. Its subscriber methods all run on the main thread and
 * match transfer events to the bound message by packet id or correlation id. While a send, upload
 * or download runs they show child 1 of userControls and drive progressBar. Completion or failure
 * switches back to child 0, and some handlers also refresh the icon, name or preview.
 */
package conversation.viewholder

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.makeramen.roundedimageview.RoundedImageView
import fenvotor.com.saltim.R
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.ViewVideoActivity
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import app.chat2.ChatStyles
import app.di.pxToSp
import app.files.FileService
import app.files.TextUtilsService
import app.messages.MessageRepository
import app.scope.ActivityIOScope
import app.ui.datetime.RelativeDateFormatter
import app.messaging.MpopService
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import formatting.FileSizeFormatter
import app.device.PreferenceService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import ui.ViewHelpers
import events.AttachmentDownloadEvent
import events.MediaProgressEvent
import events.SendCompleteEvent
import events.SendFailedEvent
import events.SendStartedEvent
import events.UploadProgressEvent
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Locale

class FileMessageViewHolder(view: View,
                            timeService: RelativeDateFormatter,
                            activityIOScope: ActivityIOScope,
                            preferenceService: PreferenceService,
                            val fileService: FileService,
                            mpopService: MpopService,
                            textUtilsService: TextUtilsService,
                            messageRepository: MessageRepository,
                            groupRepository: GroupRepository,
                            groupMemberRepository: GroupMemberRepository,
                            contactRepository: ContactRepository) :
    MessageViewHolder2(view,
        timeService,
        activityIOScope,
        preferenceService, mpopService, textUtilsService, messageRepository, groupRepository, groupMemberRepository, contactRepository) {
    /**
     * Child 1 is shown while a transfer runs and child 0 otherwise; every event handler below
     * switches between just these two.
     */
    val userControls: ViewSwitcher = view.findViewById(R.id.user_controls)
    val progressBar: CircleProgressbar = view.findViewById(R.id.upload_download_progress)
    val attachmentDetails: ConstraintLayout = view.findViewById(R.id.attachment_details)
    val attachmentName: TextView = view.findViewById(R.id.attachment_name)
    val attachmentIcon: ImageView = view.findViewById(R.id.attachment_icon)
    val attachmentSize: TextView = view.findViewById(R.id.attachment_size)
    val attachmentType: TextView = view.findViewById(R.id.attachment_type)
    val pdfPreview: RoundedImageView = view.findViewById(R.id.pdf_preview)
    val pdfPreviewLayout: View = view.findViewById(R.id.pdf_preview_layout)
    /**
     * Attachment id whose preview was last loaded into pdfPreview; showPreview compares it with
     * the bound attachment to decide whether to load again.
     */
    private var previewAttachmentId: Any? = null

    val downloadClickListener: OpenConversationClickListener = OpenConversationClickListener(this, view, preferenceService, messageRepository)
    val openClickListener: OutgoingClickListener = OutgoingClickListener(this, view, preferenceService, messageRepository)
    val longClickListener3: ConversationLongClickListener = ConversationLongClickListener(this)

    override fun bind(message: Message2, isSelected: Boolean, selectionMode: Boolean, isGroupStart: Boolean, isGroupEnd: Boolean, showTime: Boolean) {
        super.bind(message, false, selectionMode, isGroupStart, isGroupEnd, showTime)
        // EventBus throws if the same subscriber is registered twice, and bind runs on every
        // rebind, so registration happens only the first time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        updateIcon()

        val name = message.attachment.display_name
        name?.let {
            // Takes the text after the last dot, so "report.final.pdf" gives "PDF"; a name with no
            // dot is shown whole, upper-cased.
            val extension = name.substringAfterLast(".")
            val capitalizedExt = extension.uppercase(Locale.getDefault())
            attachmentType.text = capitalizedExt
            attachmentType.textSize = pxToSp(ChatStyles.ChatTextUtils.getTwelveStandardScale())
        }
        bindBroadcastText()
        updateName(message)
        attachmentSize.text = FileSizeFormatter.format(message.attachment.size)
        attachmentSize.textSize = pxToSp(ChatStyles.ChatTextUtils.getTwelveStandardScale())

        if (message.attachment != null) attachmentDetails.visibility = View.VISIBLE else attachmentDetails.visibility = View.GONE

        showPreview(message)
        // Selection mode takes precedence, so a tap toggles selection; otherwise outgoing and
        // incoming messages get different tap actions.
        val ol = when {
            selectionMode -> selectClickListener
            message.outgoing -> openClickListener
            else -> downloadClickListener
        }
        bubble.setOnClickListener(ol)
        // Long press is switched off while selection mode is active.
        bubble.setOnLongClickListener(if (selectionMode) null else longClickListener3)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(downloadEvent: MediaProgressEvent) {
        // Every registered holder receives every event, so each one ignores progress that belongs
        // to other messages.
        if (downloadEvent.correlationId != message.correlation_id) {
            return
        }
        // Progress of 100 or more counts as finished and restores child 0; a value of 40, for
        // example, shows the progress view with the bar at 40.
        if (downloadEvent.progress >= 100) {
            userControls.displayedChild = 0
        } else {
            userControls.displayedChild = 1
            progressBar.setProgress(downloadEvent.progress.toFloat())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(sendEvent: SendStartedEvent) {
        if (sendEvent.packetId == message.packet_id) {
            userControls.displayedChild = 1
            // The bar's maximum stays at zero until an UploadProgressEvent for the same packet
            // supplies the real maximum.
            progressBar.setMaxProgress(0f)
        }
    }

    /**
     * False when local_path is null, and also when the path no longer points to an existing file.
     */
    fun hasLocalFile() = message.attachment.local_path.let {
        it != null && File(it).exists()
    }

    /**
     * Video is checked first, then PDF; any other type is handed to fileService to open.
     */
    fun openAttachment() {
        val mime = message.attachment.mime

        when {
            fileService.isVideoMime(mime) -> {
                ViewVideoActivity.ViewVideoLauncher.start(itemView.context,
                    message.attachment.id, viewWhenReady = true, currentPosition = 0)
            }
            fileService.isPdfMime(message.attachment.mime) -> {
                val intent = Intent(itemView.context, ViewPDFActivity::class.java )
                // The PDF viewer receives the attachment id as a Long under this key.
                intent.putExtra("EXTRA_ATTACHMENT_ID", message.attachment.id.toLong())
                itemView.context.startActivity(intent)
            }
            else -> {
                fileService.openAttachment(itemView.context, message.attachment)
            }
        }
    }

    fun updateName(message: Message2) {
        // A null or empty display name triggers a reload from the database, which replaces the
        // message's attachment object before the name is read.
        if (message.attachment.display_name.isNullOrEmpty()) {
            message.attachment = DatabaseManager.getAttachmentDao().load(message.attachment.id)
        }
        message.attachment.display_name?.let { str ->
            attachmentName.text = str
            attachmentName.textSize = getTextSize()
            // Caps the name at 250 dp converted to pixels: at 480 dpi this is 480 / 160 × 250 =
            // 750 px.
            attachmentName.maxWidth = Math.round(itemView.context.resources.displayMetrics.densityDpi / 160f * 250)
        }

        // Names stored as paths show only their last segment, so "docs/a.txt" becomes "a.txt".
        if (attachmentName.text.toString().contains("/")) {
            attachmentName.text = attachmentName.text.toString().substringAfterLast("/")
        }
    }

    fun updateIcon() {
        val outgoing = message.outgoing
        val context = itemView.context
        // The light file icon remains only for an outgoing message whose file exists locally; each
        // of the other three combinations of local file and direction picks its own icon.
        var iconRes = R.drawable.ic_file_light

        if (hasLocalFile() && !outgoing) {
            iconRes = R.drawable.ic_file_dark
        } else if (!hasLocalFile() && outgoing) {
            iconRes = R.drawable.ic_download
        } else if (!hasLocalFile() && !outgoing) {
            iconRes = R.drawable.ic_download_dark
        }

        attachmentIcon.setImageDrawable(AppCompatResources.getDrawable(context, iconRes))
    }


    fun showPreview(message: Message2) {
        // The item view's context must be an Activity; Glide refuses to start a load for a
        // destroyed one, so nothing is loaded in that case.
        if ((itemView.context as Activity).isDestroyed) {
            return
        }
        if (fileService.isPdfMime(this.message.attachment.mime)) {
            // The preview is only loaded when none is shown yet for this attachment, so rebinding
            // the same attachment does not reload it.
            if (pdfPreview.drawable == null || previewAttachmentId != message.attachment.id) {
                previewAttachmentId = message.attachment.id
                    // Show the stored thumbnail first, then replace it with a high-res render
                    Glide.with(itemView.context)
                        .load(message.attachment.thumbnail_data)
                        .centerCrop()
                        .into(pdfPreview)
                // The high-resolution render is produced on the IO dispatcher and applied on the
                // main thread.
                GlobalScope.launch(Dispatchers.IO) {
                    val highResThumbnail = fileService.getHighResThumbnail(message.attachment)
                    val toastDrawable = BitmapDrawable(itemView.context.resources, highResThumbnail)
                    launch(Dispatchers.Main) {
                        // The holder may have been rebound to another message while rendering, so
                        // the drawable is applied only if the bound attachment is still the one
                        // that was rendered.
                        if (this@FileMessageViewHolder.message.attachment.id == message.attachment.id &&
                            pdfPreview.drawable != toastDrawable) {
                            pdfPreview.setImageDrawable(toastDrawable)
                        }
                    }
                }
            }
            // The preview area is visible only for PDF attachments.
            ViewHelpers.showView(pdfPreviewLayout)
        } else {
            ViewHelpers.hideView(pdfPreviewLayout)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(sendEvent: UploadProgressEvent) {
        if (sendEvent.packetId == message.packet_id) {
            userControls.displayedChild = 1
            // Shows the progress view and animates the bar toward the reported progress, measured
            // against the reported maximum.
            progressBar.setMaxProgress(sendEvent.maxProgress)
            progressBar.setProgressWithAnimation(sendEvent.progress)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(result: AttachmentDownloadEvent) {
        if (result.correlationId != message.correlation_id) {
            return
        }
        // Storing the path makes hasLocalFile true, so updateIcon below changes from a download
        // icon to a file icon.
        message.attachment.local_path = result.localPath

        userControls.displayedChild = 0
        showPreview(message)
        updateIcon()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(sendEvent: SendFailedEvent) {
        if (sendEvent.packetId == message.packet_id) {
            // A failed send ends the progress display the same way a completed one does.
            userControls.displayedChild = 0
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(attachmentUploadCompleted: AttachmentEvents.AttachmentUploaded) {
        // Messages without a group jid are matched by packet id, and group messages by correlation
        // id.
        val correlationIdsMatch= if (attachmentUploadCompleted.message.group_jid == null) {
            attachmentUploadCompleted.message.packet_id == message.packet_id
        } else {
            attachmentUploadCompleted.message.correlation_id == message.correlation_id
        }

        if (correlationIdsMatch) {
            // Restores child 0 and redraws the name, preview and size from the bound message's
            // attachment.
            userControls.displayedChild = 0
            updateName(message)
            attachmentName.visibility = View.VISIBLE
            showPreview(message)
            attachmentSize.text = FileSizeFormatter.format(message.attachment.size)
            attachmentSize.textSize = pxToSp(ChatStyles.ChatTextUtils.getTwelveStandardScale())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(sendComplete: SendCompleteEvent) {
        if (sendComplete.packetId == message.packet_id) {
            userControls.displayedChild = 0
        }
    }
}
