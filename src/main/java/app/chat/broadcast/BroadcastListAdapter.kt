package app.chat.broadcast

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.BroadcastMessageService
import app.calls.AttachmentRepository
import app.calls.BroadcastRepository
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.chat.JidHolder
import app.groupchat.RecipientResolver
import app.files.FileService
import app.files.HandleProvider
import app.files.TextUtilsService
import app.messages.MessageRepository
import app.messaging.MpopService
import app.device.PreferenceService
import prefs.PreferenceStore
import app.resources.ResourceService
import app.chat2.ChatHelpers.formatTimestamp
import app.ui.datetime.RelativeDateFormatter
import chat.ChatSummary
import app.text.HtmlUtils
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.GroupDao
import fenvotor.com.saltim.R

class BroadcastListAdapter(
    private val broadcastMessageRepository: BroadcastRepository,
    private val broadcastMessageService: BroadcastMessageService,
    messageRepository: MessageRepository,
    preferenceService: PreferenceService,
    timeService: RelativeDateFormatter,
    resourceService: ResourceService,
    contactRepository: ContactRepository,
    activityContext: Activity,
    fileService: FileService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    identityService: HandleProvider,
    groupRepository: GroupRepository,
    private val attachmentRepository: AttachmentRepository,
    groupMemberRepository: GroupMemberRepository,
    recipientResolver: RecipientResolver,
) : ConversationAdapter(
    activityContext,
    messageRepository,
    preferenceService,
    timeService,
    resourceService,
    contactRepository,
    fileService,
    mpopService,
    textUtilsService,
    identityService,
    groupRepository,
    groupMemberRepository,
    recipientResolver,
) {

    /**
     * Filters the broadcasts by name. An empty `query` shows all broadcasts.
     */
    override fun filter(query: String) {

        /**
         * Get broadcast JIDs and update the conversationInfos map that is used to filter
         * result
         */
        conversationInfos =
            LinkedHashMap(broadcastMessageRepository.getBroadcastSummaries())

        /**
         * We are now filtering by broadcast name
         * */

        if (query.isNotEmpty()) {
            // Remove all non matching names
            val allBroadcasts = broadcastMessageRepository.groupRepository.groupDao.queryBuilder().apply {
                where(GroupDao.Properties.Broadcast.eq(true))
            }.listLazy()

            allBroadcasts.filter { !it.name.contains(query, true) }.forEach { conversationInfos.remove(it.jid) }

            // Add all matching names
            allBroadcasts.filter { it.name.contains(query, true) }.forEach { conversationInfos[it.jid] = null }
        }

        val previousJids = conversationJids
        val newJids = conversationInfos.keys.toList()

        // Calculate the differences between the two lists of JIDs
        val diffResult = DiffUtil.calculateDiff(JidDiffCallback(previousJids, newJids))

        // Update the JIDs list
        conversationJids = newJids

        // Dispatch the updates to the adapter
        diffResult.dispatchUpdatesTo(this)
    }

    fun reloadConversations() {

        conversationInfos = broadcastMessageRepository.getBroadcastSummaries()

        val previousJids = conversationJids
        val newJids = conversationInfos.keys.toList()

        // Calculate the differences between the two lists of JIDs
        val diffResult = DiffUtil.calculateDiff(JidDiffCallback(previousJids, newJids))

        // Update the JIDs list
        conversationJids = newJids

        // Dispatch the updates to the adapter
        diffResult.dispatchUpdatesTo(this)
    }

    /** The list shows the channels, whatever conversations the list's refresh hands it. */
    override fun setConversations(conversations: LinkedHashMap<String, ChatSummary>) = reloadConversations()

    override fun getItemViewType(position: Int): Int = 2

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as BroadcastViewHolder).bind(conversationJids[position], settings.getConnectedJids())

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_broadcast, parent, false)
        return BroadcastViewHolder(
            view,
            messageAdapterListener,
            attachmentRepository,
            broadcastMessageRepository,
            groupRepository,
            broadcastMessageService,
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {

        (holder as BroadcastViewHolder).bind(conversationJids[position], settings.getConnectedJids())

    }

    class BroadcastViewHolder(
        itemView: View,
        val messageAdapterListener: ConversationAdapter.ItemClickListener,
        private val attachmentRepository: AttachmentRepository,
        private val broadcastMessageRepository: BroadcastRepository,
        val groupRepository: GroupRepository,
        private val broadcastMessageService: BroadcastMessageService,
    ) : RecyclerView.ViewHolder(itemView) {

        private val lastActiveView: TextView = itemView.findViewById(R.id.lastactive)
        private val rowTitleView: TextView = itemView.findViewById(R.id.row_title)
        private val senderNameView: TextView = itemView.findViewById(R.id.sender_name)
        private val latestPostTitleView: TextView = itemView.findViewById(R.id.latest_post_title)
        private val latestPostBodyView: TextView = itemView.findViewById(R.id.latest_post_body)
        private val unreadCountView: TextView = itemView.findViewById(R.id.unreadcount)
        private val noMessagesView = itemView.findViewById<TextView>(R.id.no_messages_available)
        private val attachmentLayout: LinearLayout = itemView.findViewById(R.id.attachment_layout)
        private val channelDetailsLayout = itemView.findViewById<ConstraintLayout>(R.id.channel_details)
        private val attachmentImageView: ImageView = itemView.findViewById(R.id.attachment_image)
        private val attachmentNameView: TextView = itemView.findViewById(R.id.attachment_name)
        private val severityIcon: ImageView = itemView.findViewById(R.id.severity_icon)

        fun bind(jid: String, participants: List<String>) {

            /** Look up the group for this JID */
            val group = groupRepository.findGroupByJid(jid) ?: return

            val groupJid = group.jid

            /** Update the latest posting preview */
            val lastPost = broadcastMessageRepository.findToBurn(groupJid)

            itemView.setOnClickListener (RemoveParticipantListener(this, jid))

            rowTitleView.text = group.name

            channelDetailsLayout.visibility = if (lastPost == null) {
                View.GONE
            } else {
                View.VISIBLE
            }

            noMessagesView.visibility = if (lastPost == null) {
                View.VISIBLE
            } else {
                View.GONE
            }

            if (lastPost != null) {
                latestPostTitleView.visibility = View.VISIBLE
                val senderName = lastPost.sender_name
                if (senderName == null) {
                    senderNameView.setPadding(0, 0, 0, 0)
                } else {
                    senderNameView.visibility = View.VISIBLE
                    senderNameView.setPadding(0, 0, 10, 0)
                    if (participants.contains(lastPost.sender) || lastPost.sender ==
                        JidHolder.getFullJid()) {
                        senderNameView.text = itemView.context.getString(R.string.by) +
                            " " +
                            itemView.context.getString(
                                R.string.you
                            )
                    } else {
                        senderNameView.text = itemView.context.getString(
                            R.string.by) + " " + lastPost.sender_name
                    }
                }

                if (lastPost.hasAttachment()) {
                    val body = HtmlUtils.toPlainText(lastPost.description)
                    latestPostBodyView.visibility = View.INVISIBLE
                    attachmentLayout.visibility = View.VISIBLE
                    val attachment = attachmentRepository.loadAttachment(lastPost.attachment_id.toLong())

                    if (attachment != null) {
                        if (AttachmentUtils.isImage(attachment)) {
                            val previewText = if (body.isEmpty()) itemView.context.getString(R.string.image) else body
                            attachmentNameView.text = previewText
                            attachmentImageView.setImageResource(R.drawable.ic_bc_photo)
                        } else if (AttachmentUtils.isVideo(attachment.mime)) {
                            val previewText = if (body.isEmpty()) itemView.context.getString(R.string.video) else body
                            attachmentNameView.text = previewText
                            attachmentImageView.setImageResource(R.drawable.ic_bc_video)
                        } else {
                            val previewText = if (body.isEmpty()) itemView.context.getString(R.string.attachment_type_file) else body
                            attachmentNameView.text = previewText
                            attachmentImageView.setImageResource(R.drawable.ic_bc_file)
                        }
                    }
                } else {
                    if (lastPost.description.isEmpty()) {
                        latestPostBodyView.visibility = View.GONE
                        attachmentLayout.visibility = View.GONE
                    } else {
                        latestPostBodyView.visibility = View.VISIBLE
                        attachmentLayout.visibility = View.GONE
                        latestPostBodyView.text = lastPost.description

                        if (latestPostBodyView.text.contains("maps?q=")) {
                            latestPostBodyView.visibility = View.GONE
                            attachmentLayout.visibility = View.VISIBLE

                            attachmentNameView.text = itemView.context.getString(R.string.location) +
                                "\n" + latestPostBodyView.text.toString().substringAfter("http")

                            val newTop = 40
                            val newRight = 0
                            val newBottom = 40
                            val newLeft = 0

                            attachmentLayout.setPadding(newLeft, newTop, newRight, newBottom)
                            attachmentImageView.setImageResource(R.drawable.ic_bc_location)
                        }
                    }
                }

                /**
                 * Update last active field
                 */
                val timestamp = formatTimestamp(lastPost.createdAt.time)
                lastActiveView.text = timestamp

                latestPostTitleView.text = lastPost.headline

                // Get the number of unread messages from DB: incoming, not sent by us and not yet read
                val query = broadcastMessageRepository.broadcastMessageDao.queryBuilder()
                query.where(
                    BroadcastMessageDao.Properties.GroupJid.eq(group.jid),
                    BroadcastMessageDao.Properties.Outgoing.eq(false),
                    BroadcastMessageDao.Properties.From.notEq(PreferenceStore.getString("identity_handle","")),
                    BroadcastMessageDao.Properties.State.notEq("read")
                )

                val unreadCount = query.count()

                if (unreadCount > 0) {
                    unreadCountView.text = unreadCount.toString()
                    unreadCountView.visibility = View.VISIBLE
                } else if (unreadCount == 0L){
                    unreadCountView.visibility = View.GONE
                }

                if (lastPost.severity != null) {
                    severityIcon.visibility = View.VISIBLE
                    severityIcon.setImageResource(broadcastMessageService.getSeverityIcon(lastPost.severity))
                    latestPostTitleView.setTextColor(ContextCompat.getColor(itemView.context, when (lastPost.severity) {
                        2 -> R.color.negative
                        1 -> R.color.yellow
                        else -> R.color.mainText
                    }))
                } else {
                    severityIcon.visibility = View.VISIBLE
                    severityIcon.setImageResource(broadcastMessageService.getSeverityIcon(0))
                }
            } else {
                /**
                 * There are no messages in the broadcast group.
                 */
                latestPostBodyView.alpha = 0.6f
                unreadCountView.visibility = View.GONE
            }

            val senderNameTextView = TextView(itemView.context)
            senderNameTextView.text = if (lastPost?.sender != null) {
                val contact = SaltIMApplication.getInstance().contactRepository.findContactByJid(lastPost.sender)
                contact?.name ?: (lastPost.sender_name)
            } else {
                ""
            }

        }

    }
}
