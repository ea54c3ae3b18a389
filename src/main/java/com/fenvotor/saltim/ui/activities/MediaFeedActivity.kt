/*
 * Loads the conversation's media through mediaOf into a three-column grid. A tap hands the tapped
 * position to MediaFeedFlowActivity, which calls mediaOf again for the same jid, so both screens
 * must get the list in the same order. For a plain jid, mediaOf asks the repository for recent
 * attachments with an effectively unbounded limit. Otherwise it keeps the conversation's messages
 * that have an attachment_id and reverses them.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.calls.GroupRepository
import app.chat.broadcast.MediaFeedAdapter
import app.chat.broadcast.MediaGridItemDecoration
import app.files.DependencyInjector
import app.files.FileService
import app.groupchat.RecipientResolver
import app.groupinfo.dialogs.ThemedActivity
import app.messages.MessageRepository
import app.messaging.MpopService
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R
import javax.inject.Inject

/**
 * All the media shared in one conversation (a contact or a group), newest first, in a grid; a tap
 * opens the media one by one from there.
 */
class MediaFeedActivity : ThemedActivity(), MediaFeedAdapter.OnItemClickListener {
    @Inject lateinit var messageDeduplicator: DependencyInjector
    @Inject lateinit var chatManager: FileService
    @Inject lateinit var olmSessionStore: MpopService
    @Inject lateinit var sessionStore: GroupRepository
    @Inject lateinit var accountStore: ContactRepository
    @Inject lateinit var messageRepository: MessageRepository
    @Inject lateinit var thumbnailStore: RecipientResolver

    lateinit var jid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_feed)
        // Without the extra the screen closes before any view is set up.
        jid = intent.getStringExtra(EXTRA_JID) ?: return finish()
        val recycler = findViewById<RecyclerView>(R.id.mediaFeedRecycler)
        recycler.layoutManager = GridLayoutManager(this, SPAN_COUNT)
        recycler.addItemDecoration(MediaGridItemDecoration(this))
        // Each cell is a third of the screen width, e.g. 1080 px gives 360 px.
        recycler.adapter = MediaFeedAdapter(ArrayList(mediaOf(messageRepository, jid)), this, resources.displayMetrics.widthPixels / SPAN_COUNT, chatManager)
    }

    /**
     * position is the index in the grid's list, which the paged screen scrolls to.
     */
    override fun onItemClick(message: Message2, position: Int) = MediaFeedFlowActivity.start(this, jid, position)

    override fun onMoreClicked() = Unit

    companion object {
        const val EXTRA_JID = "EXTRA_JID"
        private const val SPAN_COUNT = 3

        /**
         * A null jid puts a null extra, so the new screen finishes at once.
         */
        fun start(context: Context, jid: String?) {
            context.startActivity(Intent(context, MediaFeedActivity::class.java).putExtra(EXTRA_JID, jid))
        }

        /** The messages of a group or of a contact that carry an attachment, newest first. */
        fun mediaOf(messageRepository: MessageRepository, jid: String): List<Message2> =
            if (RecipientResolver.isPlainJid(jid)) messageRepository.getRecentAttachments(Int.MAX_VALUE, jid)
            else messageRepository.getMessagesForJid(jid).filter { it.attachment_id != null }.reversed()
    }
}
