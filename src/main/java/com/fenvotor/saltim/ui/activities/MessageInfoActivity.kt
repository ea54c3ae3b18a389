/*
 * Reads the packet id from the intent, hides the search parts of the layout shared with the find
 * screen and binds its views. It sets up two lists: a one-row preview backed by
 * audioMessageAdapter and the receipt list in messageInfoAdapter. The view model's status and
 * messageInfo are then observed through MessageInfoViewUpdater and MessageInfoMapConsumer, both
 * given this activity, before loadMessage starts the lookup. Preview audio is stopped in onStop,
 * and the conversation callbacks do nothing.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer2
import app.calls.GroupMemberRepository
import app.chat.broadcast.AudioMessageAdapter
import app.chat.broadcast.MessageInfoAdapter
import app.files.FileService
import app.groupinfo.dialogs.MessageInfoMapConsumer
import app.groupinfo.dialogs.MessageInfoViewUpdater
import app.resources.ResourceService
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.interfaces.ConversationListener
import com.fenvotor.saltim.viewmodels.MessageInfoViewModel
import conversation.viewholder.LongPressListener
import fenvotor.com.saltim.R

/**
 * The details of one message of a conversation (extra PACKET_ID): the message itself, its ids, its
 * burn time, the metadata of its picture and who has received and read it. A long press on the
 * message id copies it.
 */
class MessageInfoActivity : BaseActivity(), ConversationListener {

    /** Set by the object graph. */
    lateinit var messageInfoPreferences: ResourceService
    lateinit var chatManager: FileService
    lateinit var audioPlayer: AudioPlayer2
    lateinit var messageInfoAdapter: MessageInfoAdapter
    lateinit var audioMessageAdapter: AudioMessageAdapter
    lateinit var groupMemberRepository: GroupMemberRepository

    /**
     * These read the lateinit fields, so using them before the object graph has set those fields
     * throws UninitializedPropertyAccessException.
     */
    val resourceService: ResourceService get() = messageInfoPreferences
    val messageAdapter: AudioMessageAdapter get() = audioMessageAdapter

    /**
     * Scoped to this activity by viewModels(), so the same instance survives a configuration
     * change.
     */
    val viewModel: MessageInfoViewModel by viewModels()

    /**
     * Null when the intent has no PACKET_ID, and loadMessage receives it as it is.
     */
    var msgPacketId: String? = null

    lateinit var messagePreview: MessagePreviewRow
    lateinit var messageId: TextView
    lateinit var correlationIdTV: TextView
    lateinit var messageBurnDelay: TextView
    lateinit var imageMetadataLayout: LinearLayout
    lateinit var mediaCapturedLayout: LinearLayout
    lateinit var mediaCapturedData: TextView
    lateinit var metadataFirstDivider: View
    lateinit var metadataSecondDivider: View
    lateinit var locationLayout: LinearLayout
    lateinit var locationData: TextView
    lateinit var sourceDeviceLayout: LinearLayout
    lateinit var sourceDeviceData: TextView

    /** The row showing the message itself. */
    class MessagePreviewRow(private val adapter: AudioMessageAdapter) {
        /**
         * Replaces the adapter's whole content with this single message.
         */
        fun bind(message: Message2) {
            adapter.setMessages(listOf(message))
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_find_message_by_id)
        msgPacketId = intent.getStringExtra("PACKET_ID")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resourceService.getString(R.string.info)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The id comes from the intent, so the search bar and the not-found notice are not needed.
        findViewById<View>(R.id.search_bar).visibility = View.GONE
        findViewById<View>(R.id.unable_to_find_message_id).visibility = View.GONE
        findViewById<View>(R.id.message_details).visibility = View.VISIBLE // the layout, shared with the find screen, starts it hidden

        messageId = findViewById(R.id.message_id)
        correlationIdTV = findViewById(R.id.correlation_id)
        messageBurnDelay = findViewById(R.id.message_burn_delay)
        imageMetadataLayout = findViewById(R.id.image_metadata_layout)
        mediaCapturedLayout = findViewById(R.id.media_captured_layout)
        mediaCapturedData = findViewById(R.id.media_captured_data)
        metadataFirstDivider = findViewById(R.id.metadata_first_divider)
        metadataSecondDivider = findViewById(R.id.metadata_second_divider)
        locationLayout = findViewById(R.id.location_layout)
        locationData = findViewById(R.id.location_data)
        sourceDeviceLayout = findViewById(R.id.source_device_layout)
        sourceDeviceData = findViewById(R.id.source_device_data)
        messageId.setOnLongClickListener(LongPressListener(this, 1))

        val preview = findViewById<RecyclerView>(R.id.message_preview)
        preview.layoutManager = LinearLayoutManager(this)
        // The preview row and this list share the adapter, so bind shows the message in this list.
        preview.adapter = audioMessageAdapter
        messagePreview = MessagePreviewRow(audioMessageAdapter)

        val infoRecycler = findViewById<RecyclerView>(R.id.message_info_recycler)
        infoRecycler.layoutManager = LinearLayoutManager(this)
        // Must come before the adapter is attached: RecyclerView.Adapter throws
        // IllegalStateException when stable ids are changed while it has observers.
        messageInfoAdapter.setHasStableIds(true)
        infoRecycler.adapter = messageInfoAdapter

        // Both observers follow this activity's lifecycle: they receive values only while it is
        // started and are removed when it is destroyed.
        viewModel.status.observe(this, FunctionObserver(MessageInfoViewUpdater(this)))
        viewModel.messageInfo.observe(this, FunctionObserver(MessageInfoMapConsumer(this)))
        // Starts the lookup once the views and observers are set up.
        viewModel.loadMessage(msgPacketId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow just closes this screen instead of navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        // Stops preview audio when the screen leaves the foreground, so that it does not keep
        // playing behind other screens.
        audioMessageAdapter.stopAudio()
    }

    /** The message shown here reacts to no taps: it is only information. */
    override fun onBurnMessage(message: Message2) {}

    override fun onMessageSelected(message: Message2) {}

    override fun onReplyClicked(message: Message2) {}

    override fun onDetailsToggled(position: Int) {}

    override fun onMessageLongPressed(message: Message2) {}
}
