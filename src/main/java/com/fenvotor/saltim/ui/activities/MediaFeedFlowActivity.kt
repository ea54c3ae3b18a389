/*
 * Shows one attachment per page. A horizontal LinearLayoutManager with a PagerSnapHelper makes
 * each item as wide as the screen and snaps scrolling to a single item. The list is rebuilt with
 * MediaFeedActivity.mediaOf, so the position passed in from the grid lands on the same attachment.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.calls.ContactRepository
import app.chat.broadcast.MediaFeedAdapter
import app.files.FileService
import app.groupchat.RecipientResolver
import app.groupinfo.dialogs.ThemedActivity
import app.messages.MessageRepository
import app.messaging.MpopService
import com.fenvotor.saltim.db.Message2
import fenvotor.com.saltim.R
import javax.inject.Inject

/**
 * The media of one conversation one at a time, paged sideways from the one tapped; a tap opens
 * the file itself.
 */
class MediaFeedFlowActivity : ThemedActivity(), MediaFeedAdapter.OnItemClickListener {
    @Inject lateinit var chatManager: FileService
    @Inject lateinit var olmSessionStore: MpopService
    @Inject lateinit var accountStore: ContactRepository
    @Inject lateinit var messageRepository: MessageRepository
    @Inject lateinit var thumbnailStore: RecipientResolver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_feed)
        // Uses the grid screen's EXTRA_JID key; without it the screen closes before any view is
        // set up.
        val jid = intent.getStringExtra(MediaFeedActivity.EXTRA_JID) ?: return finish()
        val recycler = findViewById<RecyclerView>(R.id.mediaFeedRecycler)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(recycler)
        // Here the item width is the full screen width, not a third as in the grid.
        recycler.adapter = MediaFeedAdapter(ArrayList(MediaFeedActivity.mediaOf(messageRepository, jid)), this, resources.displayMetrics.widthPixels, chatManager)
        // Jumps straight to the tapped item without animation, and a missing position starts at
        // the first item.
        recycler.scrollToPosition(intent.getIntExtra(EXTRA_POSITION, 0))
    }

    override fun onItemClick(message: Message2, position: Int) = chatManager.openAttachment(this, message.attachment)

    override fun onMoreClicked() = Unit

    companion object {
        private const val EXTRA_POSITION = "EXTRA_POSITION"

        /**
         * position must index the mediaOf list for the same jid, and the grid passes its own
         * adapter position.
         */
        fun start(context: Context, jid: String?, position: Int) {
            context.startActivity(
                Intent(context, MediaFeedFlowActivity::class.java)
                    .putExtra(MediaFeedActivity.EXTRA_JID, jid)
                    .putExtra(EXTRA_POSITION, position)
            )
        }
    }
}
