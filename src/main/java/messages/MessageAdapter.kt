package messages

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer2
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.device.PreferenceService
import app.files.FileService
import app.files.TextUtilsService
import app.media.AvatarLoader
import app.media.ImageCache
import app.messages.MessageRepository
import app.messaging.MpopService
import app.scope.ActivityIOScope
import app.ui.datetime.ConversationSettings
import app.ui.datetime.RelativeDateFormatter
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Message2
import conversation.viewholder.AudioMessageViewHolder
import conversation.viewholder.FileMessageViewHolder
import conversation.viewholder.ImageMessageViewHolder
import conversation.viewholder.LocationMessageViewHolder
import conversation.viewholder.MessageViewHolder
import conversation.viewholder.MessageViewHolder2
import conversation.viewholder.TextMessageViewHolder
import conversation.viewholder.VideoMessageViewHolder
import fenvotor.com.saltim.R
import permission.PermissionChecker
import ui.isGroupEvent
import java.util.Calendar

/**
 * The messages of one conversation, oldest first, one row each: group events, text, image,
 * video, file, voice note and location rows. It also keeps the multi-select state of the screen.
 * The object graph builds it with the screen's activity and fills the services below.
 */
open class MessageAdapter(
    val activity: Activity,
    val audioPlayer: AudioPlayer2,
    override val permissionChecker: PermissionChecker,
    val avatarLoader: AvatarLoader,
    val imageCache: ImageCache?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), MessageListHost {

    lateinit var fileCache: RelativeDateFormatter
    lateinit var scope: ActivityIOScope
    lateinit var fileStore: ConversationSettings
    lateinit var preferences: PreferenceService
    lateinit var chatManager: FileService
    lateinit var olmSessionStore: MpopService
    lateinit var messageRepository: MessageRepository
    lateinit var attachmentUploader: TextUtilsService
    lateinit var sessionStore: GroupRepository
    lateinit var groupMemberRepository: GroupMemberRepository
    lateinit var accountStore: ContactRepository

    override val hostActivity: Activity get() = activity

    val conversationMessages = ArrayList<Message2>()

    val selectedMessageSet = HashSet<Message2>()

    /** Packet ids of the outgoing attachments still uploading. */
    val uploadingPacketIds = ArrayList<String>()

    /** The message a search or a reply tap jumped to. */
    var highlightedMessage: Message2? = null

    private var multiSelectMode = false

    private val audioListener = MessageListHost.AudioMessageListener(this)

    /** Burning is switched off by the server's policy. */
    val isBurnDisabled: Boolean?
        get() = !preferences.isBurnEnabled()

    override fun getItemCount(): Int = conversationMessages.size

    override fun getItemId(position: Int): Long = conversationMessages[position].id ?: position.toLong()

    override fun getItemViewType(position: Int): Int {
        val message = conversationMessages[position]
        val attachment = message.attachment
        return when {
            message.isGroupEvent() -> TYPE_EVENT
            attachment != null && AttachmentUtils.isImage(attachment.mime) -> TYPE_IMAGE
            attachment != null && AttachmentUtils.isVideo(attachment.mime) -> TYPE_VIDEO
            attachment != null && AttachmentUtils.isAudio(attachment.mime) -> TYPE_AUDIO
            attachment != null -> TYPE_FILE
            !message.body.isNullOrEmpty() && message.body.contains("maps?q=") -> TYPE_LOCATION
            else -> TYPE_TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layout: Int): View = inflater.inflate(layout, parent, false)
        return when (viewType) {
            TYPE_EVENT -> MessageViewHolder(inflate(R.layout.row_msg_event))
            TYPE_IMAGE -> ImageMessageViewHolder(inflate(R.layout.row_msg_image), fileCache, scope, preferences,
                chatManager, olmSessionStore, attachmentUploader, messageRepository, sessionStore,
                groupMemberRepository, accountStore)
            TYPE_VIDEO -> VideoMessageViewHolder(inflate(R.layout.row_msg_video), fileCache, fileStore, scope,
                preferences, chatManager, olmSessionStore, attachmentUploader, messageRepository, sessionStore,
                groupMemberRepository, accountStore)
            TYPE_FILE -> FileMessageViewHolder(inflate(R.layout.row_msg_file), fileCache, scope, preferences,
                chatManager, olmSessionStore, attachmentUploader, messageRepository, sessionStore,
                groupMemberRepository, accountStore)
            TYPE_AUDIO -> AudioMessageViewHolder(inflate(R.layout.row_msg_audio), audioPlayer, audioListener,
                fileCache, scope, preferences, chatManager, olmSessionStore, attachmentUploader,
                messageRepository, sessionStore, groupMemberRepository, accountStore)
            TYPE_LOCATION -> LocationMessageViewHolder(inflate(R.layout.row_msg_location), fileCache, scope,
                preferences, olmSessionStore, attachmentUploader, messageRepository, sessionStore,
                groupMemberRepository, accountStore)
            else -> TextMessageViewHolder(inflate(R.layout.row_msg_text), fileCache, scope, preferences,
                olmSessionStore, attachmentUploader, messageRepository, sessionStore, groupMemberRepository,
                accountStore)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = conversationMessages[position]
        val previous = if (position > 0) conversationMessages[position - 1] else null
        val next = if (position < conversationMessages.size - 1) conversationMessages[position + 1] else null
        if (holder is MessageViewHolder) {
            // A run of events starts after a non-event row and ends before one.
            holder.bind(message, previous == null || !previous.isGroupEvent(), next == null || !next.isGroupEvent())
            return
        }
        holder as MessageViewHolder2
        val newDay = previous == null || !sameDay(previous, message)
        // Consecutive messages of one sender on one day share a bubble group.
        val grouped = previous != null && !newDay && !previous.isGroupEvent() &&
            previous.outgoing == message.outgoing && previous.related_jid == message.related_jid
        val firstUnread = !message.outgoing && message.read_time == null &&
            (previous == null || previous.outgoing || previous.read_time != null)
        holder.bind(message, grouped, multiSelectMode, selectedMessageSet.contains(message), firstUnread, newDay)
        if (holder is AudioMessageViewHolder && message.id == audioPlayer.messageId) {
            // The playing voice note follows the player's position.
            audioPlayer.mediaPlayer?.let {
                holder.seekBar.max = audioPlayer.getDuration()
                holder.seekBar.progress = it.currentPosition
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(MessageAdapterItemKind.SHOW_HIDE_DETAILS) && holder is MessageViewHolder2) {
            // Only one row shows its details at a time, unless timestamps are always shown.
            if (!preferences.isShowMessageTimestampsEnabled) {
                val params = holder.messageDetails.layoutParams
                params.height = 0
                holder.messageDetails.layoutParams = params
            }
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private fun sameDay(first: Message2, second: Message2): Boolean {
        val a = first.createdTime ?: return false
        val b = second.createdTime ?: return false
        val one = Calendar.getInstance().apply { time = a }
        val two = Calendar.getInstance().apply { time = b }
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR) &&
            one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR)
    }

    /** A row that can be selected in multi-select mode; group events cannot. */
    open fun isSelectableAt(position: Int): Boolean = !conversationMessages[position].isGroupEvent()

    fun setMessages(messages: List<Message2>) {
        val diff = DiffUtil.calculateDiff(MessageDiffCallback(ArrayList(conversationMessages), messages))
        conversationMessages.clear()
        conversationMessages.addAll(messages)
        diff.dispatchUpdatesTo(this)
    }

    /** Adds the messages not shown yet, keeping the list in time order. */
    fun addPendingMessages(messages: List<Message2>) {
        var changed = false
        for (message in messages) {
            if (conversationMessages.none { it.id == message.id }) {
                conversationMessages.add(message)
                changed = true
            }
        }
        if (changed) {
            conversationMessages.sortWith(compareBy<Message2> { it.createdTime }.thenBy { it.id })
            notifyDataSetChanged()
        }
    }

    fun addMessage(message: Message2) {
        val index = conversationMessages.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            conversationMessages[index] = message
            notifyItemChanged(index)
        } else if (message.group_jid == null || message.correlation_id == null ||
            conversationMessages.none { it.group_jid == message.group_jid && it.correlation_id == message.correlation_id }) {
            // a group message is stored once per recipient: like the grouped query, the list shows it once
            conversationMessages.add(message)
            notifyItemInserted(conversationMessages.size - 1)
        }
    }

    /** Shows the message's new state; one not shown yet (a velvator send just queued) is added. */
    fun updateMessage(message: Message2) {
        val index = conversationMessages.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            conversationMessages[index] = message
            notifyItemChanged(index)
        } else {
            addMessage(message)
        }
    }

    /**
     * Reads the shown messages again from the database, all of them or those with [packetId]:
     * burnt or deleted ones leave the list and the selection.
     */
    fun refreshMessages(packetId: String?) {
        val iterator = conversationMessages.listIterator()
        while (iterator.hasNext()) {
            val message = iterator.next()
            if (packetId != null && message.packet_id != packetId) continue
            val stored = messageRepository.findMessageById(message.id)
            if (stored == null) {
                iterator.remove()
                selectedMessageSet.removeIf { it.id == message.id }
            } else {
                iterator.set(stored)
            }
        }
        notifyDataSetChanged()
    }

    fun getPositionForMessageId(messageId: Long?): Int =
        conversationMessages.indexOfFirst { it.id == messageId }

    fun setMultiSelectMode(multiSelect: Boolean) {
        if (multiSelectMode != multiSelect) {
            multiSelectMode = multiSelect
            if (!multiSelect) {
                selectedMessageSet.clear()
            }
            notifyDataSetChanged()
        }
    }

    fun toggleSelection(message: Message2) {
        val position = getPositionForMessageId(message.id)
        if (position >= 0 && !isSelectableAt(position)) return
        if (!selectedMessageSet.removeIf { it.id == message.id }) {
            selectedMessageSet.add(message)
        }
        if (position >= 0) notifyItemChanged(position) else notifyDataSetChanged()
    }

    fun getSelectedCount(): Int = selectedMessageSet.size

    /** Copy needs one selected message with text, and the policy allowing copy and paste. */
    fun shouldAllowCopy(): Boolean {
        val message = selectedMessageSet.singleOrNull() ?: return false
        return !message.body.isNullOrEmpty() && message.attachment == null &&
            preferences.getBoolean("allow_text_copy_paste", false)
    }

    /** A reply goes to one message, when the policy allows replies. */
    fun canReply(): Boolean =
        selectedMessageSet.size == 1 && preferences.getBoolean("allow_message_replies", false)

    fun setAudioDuration(duration: Int, messageId: Long?) {
        onAudioMax(getPositionForMessageId(messageId), messageId)
    }

    fun setAudioProgress(progress: Int, messageId: Long?) {
        onAudioProgress(getPositionForMessageId(messageId), messageId)
    }

    /** The voice note at [position] knows its length: its row is drawn again. */
    open fun onAudioMax(position: Int, messageId: Long?) {
        if (position >= 0) notifyItemChanged(position)
    }

    /** The voice note at [position] played on: its row is drawn again. */
    open fun onAudioProgress(position: Int, messageId: Long?) {
        if (position >= 0) notifyItemChanged(position)
    }

    /** Pauses the voice note playing, if any. */
    fun stopAudio() {
        val player = audioPlayer.mediaPlayer ?: return
        if (player.isPlaying) {
            val message = messageRepository.findMessageById(audioPlayer.messageId)
            if (message != null) {
                audioPlayer.pause(message)
            } else {
                player.pause()
            }
        }
    }

    companion object {
        const val TYPE_EVENT = 0
        const val TYPE_TEXT = 1
        const val TYPE_IMAGE = 2
        const val TYPE_VIDEO = 3
        const val TYPE_FILE = 4
        const val TYPE_AUDIO = 5
        const val TYPE_LOCATION = 6

        /** True when one of the messages is an attachment message whose file was deleted. */
        @JvmStatic
        fun containsDeletedMessage(messages: Collection<Message2>?): Boolean =
            messages?.any { it.attachment_id != null && it.attachment == null && it.body.isNullOrEmpty() } ?: false
    }
}
