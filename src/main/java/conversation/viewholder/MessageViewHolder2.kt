/*
 * Binds one chat message into a RecyclerView row: bubble background, status ticks and text, time
 * line, forwarded, critical and broadcast labels, an unread or date header, a burn-timer progress
 * ring, and a preview of the message being replied to. bind is the entry point. It stores the
 * message in the shared `message` field first, because bindMessageStatus, updateBurnLayout,
 * updateBackground, applyGroupState and updateForeground all read that field. Select mode swaps
 * the click listeners, lifts or lowers the bubble with a translationZ animation and lays a
 * multiselect foreground over it. Group receipt counts are gathered in IO coroutines and shown
 * through updateDeliveryStatus in the companion object.
 */
package conversation.viewholder

import android.app.Activity
import android.text.util.Linkify
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2 as Message
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.ui.interfaces.ConversationListener
import app.databinding.ContactItemBinding as ReplyMessagePreviewBinding
import app.databinding.ValueBindingBase as ReplyMessageUnavailablePreviewBinding
import app.chat2.ChatStyles.ChatTextUtils
import app.chat2.RtlUtils.isRtlLayout
import app.conversation.callbacks.PermissionOrSaveClickListener
import app.conversation.callbacks.SettingsActionClickListener
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.files.TextUtilsService
import app.messaging.MpopService
import app.messages.MessageRepository
import app.messagepreview.MessagePreview
import app.device.PreferenceService
import app.profile.AppConfig
import app.scope.ActivityIOScope
import app.ui.datetime.RelativeDateFormatter
import app.utils.formattedHtmlToSpannable
import app.di.pxToSp
import ui.ViewHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import fenvotor.com.saltim.R
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A View Holder with multi-select support
 *
 */
open class MessageViewHolder2(
        private val view: View,
        private val timeService: RelativeDateFormatter,
        val activityIOScope: ActivityIOScope,
        val preferenceService: PreferenceService, private val mpopService: MpopService,
        private val textUtilsService: TextUtilsService,
        val messageRepository: MessageRepository,
        groupRepository: GroupRepository,
        val groupMemberRepository: GroupMemberRepository,
        val contactRepository: ContactRepository)
                                       : RecyclerView.ViewHolder(view) {

    /**
     * Drawable ids for the three tick states. They are read only through the open getters, so a
     * subclass can return other icons without touching the status logic.
     */
    private val readTickIcon                 = R.drawable.ic_read_tick_white
    private val deliveredTickIcon            = R.drawable.ic_delivered_tick_white
    private val sentTickIcon                 = R.drawable.ic_sent_tick_white
    /**
     * Asserted non-null because init sets its outlineProvider and every background and foreground
     * call writes to it.
     */
    val bubble                       = view.findViewById<FrameLayout>(R.id.bubble)!!
    /**
     * The view's context is cast at construction, so the holder can only be built from a view
     * whose context implements ConversationListener; otherwise a ClassCastException is thrown.
     */
    val conversationListener         = view.context as ConversationListener
    /**
     * 24-hour format used for both sent and composed times; for example, 14:05.
     */
    private val timeFormat                   = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val parentLayout                 = view.findViewById<ConstraintLayout>(R.id.parent_layout)
    val messageDetails               = view.findViewById<LinearLayout>(R.id.message_details)!!
    /**
     * The unread header views may be missing from a layout, so most uses go through safe calls.
     */
    private val unreadHeader                 = view.findViewById<TextView>(R.id.unread_header)
    private val unreadLayout                 = view.findViewById<FrameLayout>(R.id.unread_layout)
    val messageLayout                = view.findViewById<ConstraintLayout>(R.id.message_layout)
    private val replyPreviewContainer        = view.findViewById<FrameLayout>(R.id.reply_preview_container)
    private val statusTicks                  = view.findViewById<ImageView>(R.id.message_status_ticks)
    private val statusText                   = view.findViewById<TextView>(R.id.message_status)
    private val statusTime                   = view.findViewById<TextView>(R.id.message_status_time)
    val senderName                   = view.findViewById<TextView>(R.id.sender_name)
    private val burnProgressBar              = view.findViewById<CircleProgressbar>(R.id.progress_bar_burn)
    private val forwardAndSender             = view.findViewById<LinearLayout>(R.id.forwardAndSender)
    /**
     * Optional in the layout and only reached through safe calls. forwardedText below is typed
     * non-null, so it must be present.
     */
    private val forwardedLayout: LinearLayout?       = view.findViewById(R.id.forwardedLayout)
    private val forwardedText: TextView      = view.findViewById(R.id.forwardedTV)
    val broadcastTitle: TextView     = view.findViewById(R.id.broadcast_title)
    val broadcastBody: TextView      = view.findViewById(R.id.broadcast_body)
    /**
     * Optional view that is shown only for critical messages.
     */
    private val criticalLayout: LinearLayout? = view.findViewById(R.id.critical_layout)
    /**
     * The three listeners are built once per holder and reused on every bind. bind and
     * applyGroupState only choose which one is attached.
     */
    val normalClickListener          = TimestampToggleListener(this)
    val selectClickListener          = SettingsActionClickListener(this, 1)
    val longClickListener            = MessageLongClickListener3(this)
    /**
     * Set on each bind. It picks the grouped background and the 2 dp top margin, and hides the
     * sender name on incoming group rows.
     */
    var grouped                      = false
    /**
     * lateinit, but init assigns a blank Message, so reading it before the first bind does not
     * throw.
     */
    lateinit var message: Message

    /**
     * The placeholder lets any method that reads `message` run before bind has supplied a real
     * one.
     */
    init {
        message = Message()
        /*
         * No outline provider, so the bubble casts no outline shadow
         */
        bubble.outlineProvider = null
    }

    /**
     * allowSelectMode swaps tap handling to selection. isFirstMsg chooses the raised state in
     * select mode. unread and displayDir choose between the unread header and the date header.
     */
    open fun bind(message: Message,
             grouped: Boolean,
             allowSelectMode: Boolean,
             isFirstMsg: Boolean,
             unread: Boolean,
             displayDir: Boolean) {

        // In select mode a tap goes to the selection listener and long-press is removed. Otherwise
        // a tap toggles the timestamp and a long-press opens the long-click handling.
        val clickListener = if (allowSelectMode) selectClickListener else normalClickListener
        messageLayout.setOnClickListener(clickListener)
        messageLayout.setOnLongClickListener(if (allowSelectMode) null else longClickListener)
        // Threaded replies and forwarded messages are never drawn grouped, so their reply preview
        // or forwarded label gets the full spacing and sender line.
        this.grouped = if (message.hasThreadId() || message.forwarded) false else grouped
        // Must come before the calls below, which read this.message rather than the parameter.
        this.message = message
        /*
         * Set the message
         */
        if (message.isOutgoing) {
            // Outgoing messages take their time from composed_time inside bindMessageStatus, not
            // from sent_time.
            updateBurnLayout()
            bindMessageStatus(this.message)
            // The preference defaults to false. When it is on, the details row is widened to
            // WRAP_CONTENT so the time and status line can be seen.
            if (preferenceService.getBoolean("show_message_timestamps", false)) {
                val layoutParams = messageDetails.getLayoutParams()
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                messageDetails.setLayoutParams(layoutParams)
            }
        } else {
            updateBurnLayout()
            bindMessageStatus(this.message)
            // Incoming time line: an optional edited label, two spaces, then sent_time as HH:mm;
            // for example, "<edited>  09:41".
            statusTime.setText(
                    (if (message.edited) getResourceString(R.string.edited) + "  " else "") +
                            timeFormat.format(message.sent_time))
            /*
             * Group received messages
             */
            if (message.group_jid != null) {
                // Inside a grouped run only the first incoming row shows the sender name.
                senderName.visibility = if (this.grouped) View.GONE else View.VISIBLE
                // A forwarded message keeps the forward/sender row even when grouped, so the
                // forwarded label stays visible.
                forwardAndSender.visibility =
                        if (this.grouped && !message.forwarded) View.GONE else View.VISIBLE
                // Launched on activityIOScope instead of run inline, so bind returns before the
                // group lookup finishes and its results arrive later.
                activityIOScope.launch(
                    block   = { bindIncomingGroupMessage() }
                )
            }
            if (preferenceService.getBoolean("show_message_timestamps", false)) {
                val layoutParams = messageDetails.getLayoutParams()
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                messageDetails.setLayoutParams(layoutParams)
            }
        }
        /*
         * Show if the message is forwarded
         */
        if (message.forwarded) {
            // An incoming forwarded message forces the row visible again, overriding the grouped
            // hide above.
            if (message.isIncoming) {
                forwardAndSender.visibility = View.VISIBLE
            }
            forwardedLayout?.visibility = View.VISIBLE
        } else {
            forwardedLayout?.visibility = View.GONE
        }
        /*
         * Show if the message is critical
         */
        criticalLayout?.apply {
            // Both branches set visibility, so a recycled row never keeps the critical label from
            // an earlier message.
            if (message.critical) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        /*
         * Forwarded broadcast message: label it and set the link handling of the body
         */
        if (message.isForwardedBroadcastMessage) {
            // The label string is read from the application context rather than the row's context.
            SaltIMApplication.getInstance().applicationContext.run {
                forwardedText.text = getString(R.string.forwarded_broadcast)
            }
            broadcastBody.apply {
                // In select mode links are switched off (autoLinkMask 0), so a tap on the body
                // reaches the selection listener instead of opening a link. Long-press is cleared
                // to match messageLayout.
                if (allowSelectMode) {
                    linksClickable = false
                    autoLinkMask = 0
                    setOnClickListener(clickListener)
                    setOnLongClickListener(null)
                } else {
                    // Out of select mode Linkify.ALL turns URLs, emails, phone numbers and map
                    // addresses in the body into links.
                    linksClickable = true
                    autoLinkMask = Linkify.ALL
                    setOnClickListener(clickListener)
                    setOnLongClickListener(longClickListener)
                }
            }
        }
        /*
         * If there are unread messages then show the unread header, else the date header if requested
         */
        if (unread && !message.outgoing) {
            // The unread header appears only on incoming messages and takes precedence over the
            // date header when both apply.
            val unreadText: String = view.context.getString(R.string.unread_messages)
            unreadLayout?.visibility = View.VISIBLE
            unreadHeader?.text = unreadText
            unreadHeader?.textSize = getTextSize()
        } else if (displayDir) {
            // The date header text comes from createdTime, formatted by the relative date
            // formatter.
            val dateText = timeService.formatRelativeDate(message.createdTime.time)
            unreadLayout?.visibility = View.VISIBLE
            unreadHeader?.text = dateText
            unreadHeader?.textSize = getTextSize()
        } else if (unreadLayout != null) {
            // Neither header applies, so the shared header slot is hidden for this message.
            ViewHelpers.setViewVisible(unreadLayout, false)
        }
        /*
         * Draw [bubble] background
         */
        updateBackground(this.grouped)
        /*
         * Set the top margin on [parentLayout]
         */
        val layoutMargin = ((itemView.context!!.resources.displayMetrics.densityDpi / 160f) * if (this.grouped) 2f else 15f).roundToInt()
        val layoutParams: ViewGroup.MarginLayoutParams
        // The row may sit directly in the RecyclerView or inside a LinearLayout. Both are
        // MarginLayoutParams, and any other params type would throw a ClassCastException here.
        layoutParams = if (parentLayout.layoutParams is RecyclerView.LayoutParams) {
            parentLayout.layoutParams as RecyclerView.LayoutParams
        } else {
            parentLayout.layoutParams as LinearLayout.LayoutParams
        }
        // Left, right and bottom are reset to 0 on every bind, so only the top margin varies
        // between messages.
        layoutParams.setMargins(0, layoutMargin, 0, 0)
        parentLayout.layoutParams = layoutParams
        // Runs after updateBackground so that any multiselect foreground it draws matches the
        // background just chosen. It also re-attaches the click listener picked above.
        applyGroupState(allowSelectMode, isFirstMsg)
        /*
         * Set the reply preview container
         */
        if (message.hasThreadId()) {
            // P2P replies look up the parent by thread id, and any exception becomes null. Other
            // chats take the first of the messages returned for that id, or null when there are
            // none.
            val threadParent =
                    if (message.isP2PMessage())
                        try {
                            messageRepository.getMessage(message.threadId)
                        } catch (e: Exception) {
                            null
                        }
                    else
                        messageRepository.getMessages(message.threadId).run {
                            if (isNotEmpty()) first() else null
                        }
            // With no parent found, a placeholder preview is inflated in place of the quoted
            // message.
            if (threadParent == null) {
                Timber.w("Could not load parent message. It may have been burnt")
                val childItemBinding = ReplyMessageUnavailablePreviewBinding.inflate(
                        LayoutInflater.from(itemView.context))

                val textChatScale = ChatTextUtils.getTextChatScale()
                childItemBinding.setProgress(textChatScale)

                // removeAllViews before addView, so a recycled holder never stacks previews from
                // earlier messages.
                replyPreviewContainer?.apply {
                    removeAllViews()
                    addView(childItemBinding.root)
                    ViewHelpers.setViewVisible(this, true)
                }
            } else {
                // uses parent message
                val childItemBinding = ReplyMessagePreviewBinding.inflate(
                        LayoutInflater.from(itemView.context))
                // The parent message becomes the binding's item. The title shows its preview text
                // after formatText.
                childItemBinding.item = threadParent
                val threadBody = MessagePreview.getPreviewText(itemView.context, threadParent)
                childItemBinding.titleView.text = textUtilsService.formatText(threadBody)
                when {
                    // The label is the "you" string when the parent was sent by this user,
                    // otherwise the parent's sender name.
                    threadParent.outgoing -> childItemBinding.setLabel(getResourceString(R.string.you))
                    else        -> childItemBinding.setLabel(getSenderName(threadParent))
                }
                // The preview shape depends on the current message. Outgoing messages with file or
                // audio attachments use the plain outgoing shape, while other outgoing attachments
                // use the attachment variant. Incoming messages only check whether an attachment
                // exists.
                childItemBinding.setBackground(
                        when {
                            // MSG -> FILE
                            message.outgoing && message.attachment != null -> {
                                val mime = message.attachment.mime
                                when {
                                    AttachmentUtils.isFile(mime) || AttachmentUtils.isAudio(mime) ->
                                        AppCompatResources.getDrawable(itemView.context,
                                                R.drawable.bg_reply_rounded_corners_outgoing)
                                    else                                  ->
                                        AppCompatResources.getDrawable(itemView.context,
                                                R.drawable.bg_reply_rounded_corners_outgoing_attachment)
                                }
                            }
                            // MSG
                            message.outgoing                               ->
                                AppCompatResources.getDrawable(itemView.context,
                                        R.drawable.bg_reply_rounded_corners_outgoing)
                            // FILE -> MSG
                            message.attachment != null                     ->
                                AppCompatResources.getDrawable(itemView.context,
                                        R.drawable.bg_reply_rounded_corners_incoming_attachment)
                            // MSG -> MSG
                            else                                           ->
                                AppCompatResources.getDrawable(itemView.context,
                                        R.drawable.bg_reply_rounded_corners_incoming)
                        })
                childItemBinding.setColor(
                        // Text colour depends on the application id
                        if ("fenvotor.com.saltim".equals("com.cascade.secure", true))
                            if (message.isOutgoing()) {
                                ContextCompat.getColor(itemView.context, R.color.positive_text)
                            } else {
                                ContextCompat.getColor(itemView.context, R.color.mainText)
                            }
                        else
                            ContextCompat.getColor(itemView.context, R.color.mainText)
                )

                // `count` holds a colour int passed to setCount. A parent sent by this user gets
                // an accent chosen by AppConfig's profile name. An incoming parent in a P2P chat
                // gets a dark accent per profile name. Any other parent gets
                // ChatTextUtils.pickAvatarColor(threadParent).
                val count: Int
                if (threadParent.outgoing) {
                    if ("fenvotor.com.saltim".equals("com.cascade.secure", true)) {
                        count = ContextCompat.getColor(itemView.context, R.color.accent_new)
                    } else {
                        count = if (AppConfig.getProfileName() == "ACP") {
                            ContextCompat.getColor(itemView.context, R.color.accent_acp)
                        } else if (AppConfig.getProfileName() == "GLOBAL") {
                            ContextCompat.getColor(itemView.context, R.color.accent_global)
                        } else if (AppConfig.getProfileName() == "ENVESTNET") {
                            ContextCompat.getColor(itemView.context, R.color.accent_envestnet)
                        } else if (AppConfig.getProfileName() == "WABASH") {
                            ContextCompat.getColor(itemView.context, R.color.accent_wabash)
                        } else {
                            ContextCompat.getColor(itemView.context, R.color.accent)
                        }
                    }
                } else {
                    count =
                            if (threadParent.isIncoming && message.isP2PMessage()) {
                                if (AppConfig.getProfileName() == "GLOBAL") {
                                    ContextCompat.getColor(itemView.context, R.color.accent_global_dark)
                                } else if (AppConfig.getProfileName() == "ENVESTNET") {
                                    ContextCompat.getColor(itemView.context, R.color.accent_envestnet_dark)
                                } else if (AppConfig.getProfileName() == "WABASH") {
                                    ContextCompat.getColor(itemView.context, R.color.accent_wabash_dark)
                                } else if (AppConfig.getProfileName() == "ACP") {
                                    ContextCompat.getColor(itemView.context, R.color.accent_p2p_alias_text_color)
                                } else {
                                    ContextCompat.getColor(itemView.context, R.color.accent_new)
                                }
                            } else ChatTextUtils.pickAvatarColor(threadParent)
                }

                childItemBinding.setCount(count)
                // The preview is scaled by the same chat text scale as the message text. It is
                // never highlighted here and is enabled only when the parent has an attachment.
                childItemBinding.setRatio(ChatTextUtils.getTextChatScale())
                childItemBinding.setHighlighted(false)
                childItemBinding.setEnabled(threadParent.attachment != null)
                // If it's a location then show the map pin icon
                val isMapLink = when {
                    !threadParent.body.isNullOrEmpty() -> {
                        threadParent.body.contains("maps?q=")
                    }
                    else                                                      -> false
                }
                childItemBinding.setVisible(isMapLink)
                // The attachment icon takes precedence, so the map pin is used only for parents
                // without an attachment.
                if (threadParent.attachment != null) {
                    childItemBinding.setIcon(
                            AppCompatResources.getDrawable(
                                    itemView.context,
                                    AttachmentUtils.getReplyIcon(message.outgoing, threadParent.attachment.mime)))
                    // The context is cast to Activity. Glide.with rejects a destroyed Activity, so
                    // PDF thumbnails are loaded only while it is alive.
                    if (AttachmentUtils.isPDF(threadParent.attachment.mime)
                            && !(itemView.context as Activity).isDestroyed) {
                        val thumbnailBytes = threadParent.attachment?.thumbnail_data
                        val imageView = childItemBinding.avatarView
                        // A stored thumbnail is loaded from its bytes into the avatar view.
                        // Without one, the view is hidden.
                        if (thumbnailBytes != null) {
                            ViewHelpers.showView(imageView)
                            Glide.with(itemView.context)
                                    .load(thumbnailBytes)
                                    .into(imageView)
                        } else {
                            ViewHelpers.hideView(imageView)
                        }
                    }
                } else if (isMapLink) {
                    // Set the map pin icon
                    childItemBinding.setIcon(AppCompatResources.getDrawable(
                            itemView.context, R.drawable.ic_location_black))
                }
                // Applies the pending binding values now, so the preview has its content before it
                // is added and measured.
                childItemBinding.executePendingBindings()

                replyPreviewContainer?.apply {
                    removeAllViews()
                    addView(childItemBinding.root)
                    ViewHelpers.setViewVisible(this, true)
                    // A tap on the preview reports the current message, not the parent, to the
                    // conversation listener.
                    setOnClickListener { conversationListener.onReplyClicked(message) }
                }
            }
        } else {
            // Not a reply: any preview left from an earlier message is removed and the container
            // hidden.
            replyPreviewContainer?.apply {
                removeAllViews()
                ViewHelpers.setViewVisible(this, false)
            }
        }
    }

    /**
     * Fills the burn ring with the share of the burn delay that has passed since the message was
     * read. It does nothing unless the ring exists and is visible.
     */
    fun updateBurnProgress() {
        if (burnProgressBar != null && burnProgressBar.visibility == View.VISIBLE) {
            val duration = message.run {
                when {
                    isGroupMessage -> {
                        val messageDao = messageRepository.messageDao
                        // A group message with no correlation_id has no receipts to count, so its
                        // elapsed time stays 0.
                        val readCount = if (correlation_id == null) {
                            0L
                        } else {
                            messageDao.queryBuilder()
                                    .where(MessageDao.Properties.Correlation_id.eq(correlation_id))
                                    .where(MessageDao.Properties.Read_time.isNotNull())
                                    .count()
                        }
                        // The count above is at least 1, so the ascending read_time query with
                        // limit 1 finds the earliest reader, and the timer runs from that first
                        // read.
                        if (readCount >= 1) {
                            val now = System.currentTimeMillis()
                            // The earliest read receipt of the group message
                            val firstRead = messageDao.queryBuilder()
                                    .where(MessageDao.Properties.Correlation_id.eq(correlation_id))
                                    .where(MessageDao.Properties.Read_time.isNotNull())
                                    .orderAsc(MessageDao.Properties.Read_time)
                                    .limit(1)
                                    .unique()
                            now - firstRead.read_time.time
                        } else
                            0L
                    }
                    // A P2P message counts from its own read_time.
                    isRead              -> {
                        System.currentTimeMillis() - read_time.time
                    }
                    else                  -> 0L
                }
            }
            // Percent = elapsed ms / (burn_delay seconds × 1000) × 100. For example, burn_delay 60
            // with 15000 ms elapsed gives 25. The result is not clamped, so it can pass 100.
            burnProgressBar.setProgress((duration.toDouble() / (message.burn_delay!! * 1000L) * 100.0).toFloat())
        }
    }

    @Suppress("Unchecked_cast")
    fun bindMessageStatus(message: Message?) {
        // A null argument keeps the current message but still refreshes the burn layout. Only
        // outgoing messages get status ticks and text.
        if (message != null) this.message = message
        updateBurnLayout()
        if (message?.outgoing == true) {
            // Precedence is read, then delivered, then sent, then queued, with counts filtered to
            // the connected JIDs. A 0 tick clears the icon for queued messages.
            if (message.isP2PMessage) {
                val (tick, statusRes) = with(message) {
                    if (!preferenceService.getBoolean("hide_read_delivery_receipts", false)) {
                        when {
                            messageRepository.getReadCount(
                                    correlation_id,
                                    getReceiptIds()
                            ) > 0 -> Pair(getReadTickIcon(), R.string.msg_status_read)
                            messageRepository.getDeliveredCount(
                                    correlation_id,
                                    getReceiptIds()
                            ) > 0 -> Pair(getDeliveredTickIcon(), R.string.msg_status_delivered)
                            isSent                                       -> Pair(getSentTickIcon(), R.string.msg_status_sent)
                            else                                         -> Pair(0, R.string.msg_status_queued)
                        }
                    } else {
                        // With read receipts hidden the read count is never checked, so a read
                        // message shows as delivered at most.
                        when {
                            messageRepository.getDeliveredCount(
                                    correlation_id,
                                    getReceiptIds()
                            ) > 0 -> Pair(getDeliveredTickIcon(), R.string.msg_status_delivered)
                            isSent                                       -> Pair(getSentTickIcon(), R.string.msg_status_sent)
                            else                                         -> Pair(0, R.string.msg_status_queued)
                        }
                    }
                } as Pair<Int, Int>

                statusTicks.setImageResource(tick)
                statusText.run {
                    this.text = view.context.getString(statusRes)
                }
            } else if (message.correlation_id != null) {
                // Mutable long boxes handed to the group update function that runs inside the
                // coroutine.
                val readRecipientsCount = Ref.LongRef()
                val recipientsCount = Ref.LongRef()
                val deliveredCount = Ref.LongRef()
                val allCount = Ref.LongRef()

                // The MPOP path and the plain path use different group read-state functions. Both
                // run on Dispatchers.IO in GlobalScope, so the status fills in after bind returns.
                if (mpopService.isMPopEnabled()) {
                    val readDaoWhere = Ref.LongRef()
                    val deliveryDaoWhere = Ref.LongRef()
                    val sentDaoWhere = Ref.LongRef()
                    GlobalScope.launch(
                        context = Dispatchers.IO,
                        block = { updateGroupReadStateForMpop(
                            this@MessageViewHolder2,
                            message,
                            readDaoWhere,
                            deliveryDaoWhere,
                            sentDaoWhere
                        ) }
                    )
                } else {
                    GlobalScope.launch(
                            context = Dispatchers.IO,
                            block   = { updateGroupReadState(this@MessageViewHolder2,
                                    message, readRecipientsCount, deliveredCount, allCount, recipientsCount) })
                }
            }

            // The outgoing time line is the edited prefix plus composed_time as HH:mm. It is
            // skipped when composed_time is null.
            val editedPrefix = if (message.edited) getResourceString(R.string.edited) + "  " else ""
            val composedTime = message.composed_time
            if (composedTime != null) {
                statusTime.setText(editedPrefix + timeFormat.format(composedTime))
            }
        }
    }

    /**
     * Open so a subclass can use a different delivered icon. bindMessageStatus reads icons only
     * through these getters.
     */
    open fun getDeliveredTickIcon(): Int {
        return deliveredTickIcon
    }

    /**
     * Converts the chat text scale with pxToSp. The result is used for header and broadcast text
     * sizes.
     */
    fun getTextSize(): Float {
        return pxToSp(ChatTextUtils.getTextChatScale())
    }

    /**
     * The connected JIDs whose receipts are counted for the read and delivered states.
     */
    fun getReceiptIds(): ArrayList<String> {
        return preferenceService.getConnectedJids()
    }

    open fun getReadTickIcon(): Int {
        return readTickIcon
    }

    /**
     * With MPOP enabled the sender is resolved from the message handle, otherwise from
     * related_jid. The non-null assertion throws if no name is returned.
     */
    fun getSenderName(message: Message): String {
        return if (mpopService.isMPopEnabled()) {
            Contact.getSenderName(
                    itemView.context,
                    messageRepository.getGroup(message.group_jid), message.handle)!!
        } else {
            Contact.getSenderName(
                    itemView.context,
                    messageRepository.getGroup(message.group_jid), message.related_jid)!!
        }
    }

    open fun getSentTickIcon(): Int {
        return sentTickIcon
    }

    /**
     * Resolves strings through the row's context, so they follow its locale and configuration.
     */
    fun getResourceString(@StringRes id: Int): String {
        return itemView.context.getString(id)
    }

    /**
     * The save/permission listener is attached once per holder, and only on an outgoing or
     * incoming P2P message. It receives the holder, not the message, so it sees whichever message
     * is bound at click time.
     */
    private fun updateBurnLayout() {
        val burnLayout =
                itemView.findViewById<FrameLayout>(R.id.burn_layout)
        if (!burnLayout.hasOnClickListeners()) {
            if (message.isOutgoing || (message.isP2PMessage && message.isIncoming)) {
                burnLayout.setOnClickListener(PermissionOrSaveClickListener(this, 1))
            }
        }
        // The ring is shown only for messages with a burn delay. Its progress updates once reading
        // has started: any group read receipt, or a read P2P message.
        if (!message.hasBurnDelay()) {
            burnLayout.visibility = View.GONE
        } else {
            burnLayout.visibility = View.VISIBLE
            when {
                message.isGroupMessage
                        && messageRepository.getReadCount(message.correlation_id, getReceiptIds()) >= 1 -> {
                    updateBurnProgress()
                }
                message.isP2PMessage && message.isRead -> {
                    updateBurnProgress()
                }
            }
        }
    }

    /**
     * Four background variants per direction: grouped or not, times RTL or LTR. The parameter, not
     * the field, chooses the grouped shape.
     */
    open fun updateBackground(grouped: Boolean) {
        if (message.outgoing) {
            bubble.background = (AppCompatResources.getDrawable(
                    itemView.context,
                    if (grouped) {
                        if (isRtlLayout()) {
                            R.drawable.bg_out_msg_grouped_rtl
                        } else {
                            R.drawable.bg_out_msg_grouped
                        }
                    } else {
                        if (isRtlLayout()) {
                            R.drawable.bg_out_msg_rtl
                        } else {
                            R.drawable.bg_out_msg
                        }
                    }))
        } else {
            bubble.background =
                    (AppCompatResources.getDrawable(
                            itemView.context,
                            if (grouped) {
                                if (isRtlLayout()) {
                                    R.drawable.bg_inc_msg_grouped_rtl
                                } else {
                                    R.drawable.bg_inc_msg_grouped
                                }
                            } else {
                                if (isRtlLayout()) {
                                    R.drawable.bg_inc_msg_rtl
                                } else {
                                    R.drawable.bg_inc_msg
                                }
                            }))
        }
    }

    /**
     * In select mode, isFirstMsg lifts the bubble by 5 dp of translationZ (15 px at 480 dpi) and
     * clears its foreground. Other rows sink to 0 and show the multiselect overlay.
     */
    private fun applyGroupState(isSelectMode: Boolean, isFirstMsg: Boolean) {
        if (isSelectMode) {
            messageLayout.setOnClickListener(selectClickListener)
            // The overlay is drawn first. The branches below clear or redraw it only when an
            // animation starts.
            updateForeground()
            /*
             * If the BG is not in the elevate state then animate to it
             */
            if (isFirstMsg) {
                if (bubble.z != 5f) {
                    // 300 ms bounce animation. Both the start check and the animation use
                    // translationZ, so the animation runs only when the Z differs from its target.
                    bubble.animate()
                            .setDuration(300L)
                            .setInterpolator(BounceInterpolator())
                            .translationZ((itemView.context.resources.displayMetrics.densityDpi.toFloat() / 160 * 5f)
                                    .roundToInt().toFloat())
                            .start()
                    bubble.foreground = null
                }
                /*
                 * If the BG is not in the deselected state then animate to it
                 */
            } else {
                if (bubble.z != 0f) {
                    bubble.animate()
                            .setDuration(300L)
                            .setInterpolator(BounceInterpolator())
                            .translationZ((itemView.context.resources.displayMetrics.densityDpi.toFloat() / 160 * 0f)
                                    .roundToInt().toFloat())
                            .start()
                    updateForeground()
                }
            }
            /*
             * Not in select mode
             */
        } else {
            // Leaving select mode restores the normal tap listener, drops overlays on the bubble
            // and on a visible header, and sinks the bubble back to 0.
            messageLayout.setOnClickListener(normalClickListener)
            unreadLayout?.apply {
                if (visibility == View.VISIBLE) {
                    foreground = null
                }
            }
            bubble.foreground = null
            /*
             * If the BG is not in the deselected state then animate to it
             */
            if (bubble.z != 0f) {
                bubble.animate()
                        .setDuration(300L)
                        .setInterpolator(BounceInterpolator())
                        .translationZ((itemView.context.resources.displayMetrics.densityDpi.toFloat() / 160 * 0f)
                                .roundToInt().toFloat())
                        .start()
            }
        }
    }

    /**
     * Splits the body at the first blank line into a title and a body. The limit of 2 keeps later
     * blank lines inside the body; for example, "T\n\nA\n\nB" gives title "T" and body "A\n\nB".
     */
    open fun bindBroadcastText() {
        // Both views start hidden, so one whose formatted text is empty stays hidden.
        broadcastTitle.visibility = View.GONE
        broadcastBody.visibility = View.GONE
        val bodySplit = message.body.split("\n\n", limit = 2)
        if (bodySplit.size == 2) {
            broadcastBody.apply {
                text = bodySplit[1].formattedHtmlToSpannable()
                // Empty text leaves it hidden.
                if (this.text.isNotEmpty()) {
                    textSize = getTextSize()
                    visibility = View.VISIBLE
                }
            }
            broadcastTitle.apply {
                text = bodySplit[0].formattedHtmlToSpannable()
                // The title is shown only when its formatted text is non-empty.
                if (this.text.isNotEmpty()) {
                    text = bodySplit[0]
                    textSize = getTextSize()
                    visibility = View.VISIBLE
                }
            }
        } else if (bodySplit.size == 1) {
            // split never returns an empty list, so this branch covers a body with no blank line.
            // That text becomes the title alone.
            broadcastTitle.apply {
                text = bodySplit[0].formattedHtmlToSpannable()
                /* Add the same padding programmatically as a message html
                   body has the same when its height is 0 */
                if (this.text.isNotEmpty()) {
                    // 8 dp bottom padding, converted with the application's display metrics.
                    setPadding(0, 0, 0,
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    8f,
                                    SaltIMApplication.getInstance().applicationContext.resources.displayMetrics)
                                    .toInt())
                    textSize = getTextSize()
                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Overlay drawable matching the current background variant (direction, grouped, RTL). It uses
     * the `grouped` field rather than a parameter.
     */
    open fun updateForeground() {
        bubble.foreground = if (message.outgoing) {
            AppCompatResources.getDrawable(itemView.context,
                    if (grouped) {
                        if (isRtlLayout()) {
                            R.drawable.bg_out_msg_grouped_rtl_mutliselect
                        } else {
                            R.drawable.bg_out_msg_grouped_multiselect
                        }
                    } else {
                        if (isRtlLayout()) {
                            R.drawable.bg_out_msg_rtl_multiselect
                        } else {
                            R.drawable.bg_out_msg_multiselect
                        }
                    })
        } else {
            AppCompatResources.getDrawable(itemView.context,
                    if (grouped) {
                        if (isRtlLayout()) {
                            R.drawable.bg_inc_msg_grouped_rtl_multiselect
                        } else {
                            R.drawable.bg_inc_msg_grouped_multiselect
                        }
                    } else {
                        if (isRtlLayout()) {
                            R.drawable.bg_inc_msg_rtl_multiselect
                        } else {
                            R.drawable.bg_inc_msg_multiselect
                        }
                    })
        }
        // A visible unread or date header also gets a multiselect overlay so it looks selected
        // with the bubble.
        unreadLayout.apply {
            if (visibility == View.VISIBLE) {
                foreground = AppCompatResources.getDrawable(context, R.drawable.bg_unread_icn_multiselect)
            }
        }
    }

    companion object {

        /**
         * Turns group receipt counts into a tick and a status line, checked in order. Zero
         * recipients shows queued. If all have read (unless read receipts are hidden) it shows
         * read, e.g. "(3/3)". If all have delivered it shows delivered. If any were sent it shows
         * sent, e.g. "(2/3)". Otherwise it shows queued.
         */
        fun updateDeliveryStatus(holder: MessageViewHolder2, readRecipientsCount: Long,
                deliveredRecipientsCount: Long, sentRecipientsCount: Long, recipientsCount: Long) {
            val isAllDelivered = deliveredRecipientsCount == recipientsCount
            val isAllSent = sentRecipientsCount == recipientsCount
            // It writes to the holder's views, so it has to be called on the main thread. The
            // companion can reach the private statusTicks and statusText.
            holder.run {
                val ticks = statusTicks
                val status = statusText
                when {
                    recipientsCount == 0L                          -> {
                        status.text = getResourceString(R.string.msg_status_queued)
                        ticks.setImageResource(0)
                    }
                    // With receipts hidden a fully read message falls through to the delivered
                    // check. For example, 3 of 3 read and delivered shows "(3/3)" as delivered.
                    readRecipientsCount == recipientsCount &&
                            !preferenceService.getBoolean("hide_read_delivery_receipts", false) ->
                    {
                        ticks.setImageResource(R.drawable.ic_read_tick_white)
                        status.text = "${getResourceString(R.string.msg_status_read)} " +
                                "($readRecipientsCount/$recipientsCount)"
                    }
                    deliveredRecipientsCount == recipientsCount    -> {
                        ticks.setImageResource(R.drawable.ic_delivered_tick_white)
                        status.text = "${getResourceString(R.string.msg_status_delivered)} " +
                                "($deliveredRecipientsCount/$recipientsCount)"
                    }
                    sentRecipientsCount > 0                        -> {
                        // The sent tick is set only when every recipient has it and not all have
                        // delivered. Otherwise the tick from an earlier bind is left in place.
                        if (isAllSent && !isAllDelivered)
                            ticks.setImageResource(R.drawable.ic_sent_tick_white)
                        status.text = "${getResourceString(R.string.msg_status_sent)} " +
                                "($sentRecipientsCount/$recipientsCount)"
                    }
                    else                                           -> {
                        status.text = getResourceString(R.string.msg_status_queued)
                        ticks.setImageResource(0)
                    }
                }
            }
        }
    }
}
