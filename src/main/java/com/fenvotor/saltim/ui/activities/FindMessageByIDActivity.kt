/*
 * Looks up a single message by an identifier typed into a Compose search row, and shows what the
 * view model reports about it. The search button passes the text to
 * MessageInfoViewModel.loadMessage. Its messageInfo, status and deliveryReceipt LiveData feed
 * consumer objects, which update the views bound in onCreate. A preview list renders the message
 * through conversationAdapter, and the audio player callbacks drive a coroutine that ticks its
 * playback progress. EventBus events for a sent or updated message whose packet_id matches the
 * shown status trigger a reload, and the subscription lasts from onStart to onStop.
 */
package com.fenvotor.saltim.ui.activities

import app.chat.broadcast.AudioMessageAdapter
import app.chat.broadcast.MessageInfoAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer2 as ConversationAudioProgressListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.viewmodels.MessageInfoViewModel
import com.fenvotor.saltim.ui.activities.BaseActivity
import common.FindMessageDeliveryConsumer
import app.groupinfo.dialogs.FindMessageMapConsumer
import common.FindMessageStatusConsumer
import app.events.BroadcastEvents
import app.files.FileService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.fenvotor.saltim.ui.interfaces.ConversationListener as MessageActionListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.profile.AppConfig as AppProfile
import fenvotor.com.saltim.R
import app.resources.ResourceService
import app.device.PreferenceService
import app.theme.AppColors
import timber.log.Timber

class FindMessageByIDActivity : BaseActivity(), MessageActionListener {
    lateinit var messageDetailsLayout: LinearLayout
    lateinit var messageIdText: TextView
    lateinit var correlationIdText: TextView
    lateinit var burnDelayText: TextView
    lateinit var messageInfoRecycler: RecyclerView
    lateinit var messagePreview: RecyclerView
    lateinit var toolbar: Toolbar
    lateinit var unableToFindMessageText: TextView
    lateinit var imageMetadataLayout: LinearLayout
    lateinit var capturedMediaLayout: LinearLayout
    lateinit var capturedMediaText: TextView
    lateinit var metadataFirstDivider: View
    lateinit var metadataSecondDivider: View
    lateinit var locationLayout: LinearLayout
    lateinit var locationText: TextView
    lateinit var sourceDeviceLayout: LinearLayout
    lateinit var sourceDeviceText: TextView

    /**
     * This class never assigns this field or the service and adapter fields below. They must be in
     * place before onCreate, which reads them for the toolbar title, the adapters and the audio
     * callbacks.
     */
    lateinit var resourceService: ResourceService
    var dialog: MaterialAlertDialogBuilder? = null
    /**
     * Created on first access, which happens in onCreate when the observers are attached. The
     * three providers supply the activity's own store, default factory and default creation
     * extras, so the instance outlives configuration changes like one obtained through
     * viewModels().
     */
    val viewModel: MessageInfoViewModel by ViewModelLazy(
        MessageInfoViewModel::class,
        ViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        CreationExtrasProvider(this)
    )
    /**
     * Handle to the coroutine that advances the preview's audio progress, kept so that onComplete,
     * onPause and onStop can cancel it.
     */
    private var audioPlaybackSyncJob: Job? = null
    lateinit var fileService: FileService
    lateinit var conversationAudioProgressListener: ConversationAudioProgressListener
    lateinit var messageInfoAdapter: MessageInfoAdapter
    lateinit var conversationAdapter: AudioMessageAdapter
    lateinit var preferenceService: PreferenceService

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the views inflated below take its
        // attributes.
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_message_by_id)
        messageDetailsLayout = findViewById(R.id.message_details)
        messageIdText = findViewById(R.id.message_id)
        correlationIdText = findViewById(R.id.correlation_id)
        burnDelayText = findViewById(R.id.message_burn_delay)
        imageMetadataLayout = findViewById(R.id.image_metadata_layout)
        capturedMediaLayout = findViewById(R.id.media_captured_layout)
        capturedMediaText = findViewById(R.id.media_captured_data)
        metadataFirstDivider = findViewById(R.id.metadata_first_divider)
        metadataSecondDivider = findViewById(R.id.metadata_second_divider)
        locationLayout = findViewById(R.id.location_layout)
        locationText = findViewById(R.id.location_data)
        sourceDeviceLayout = findViewById(R.id.source_device_layout)
        sourceDeviceText = findViewById(R.id.source_device_data)
        unableToFindMessageText = findViewById(R.id.unable_to_find_message_id)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white))
        toolbar.title = resourceService.getString(R.string.find_message_by_id)
        messagePreview = findViewById(R.id.message_preview)
        messageInfoRecycler = findViewById(R.id.message_info_recycler)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        messageInfoRecycler.layoutManager = LinearLayoutManager(this)

        // Message Info Adapter
        messageInfoAdapter.setHasStableIds(true)
        // Stable ids are switched on before the adapter is attached, because RecyclerView only
        // allows setHasStableIds while the adapter has no observers.
        messageInfoRecycler.adapter = messageInfoAdapter

        // Register function as the lambda to observe the changes in message
        viewModel.messageInfo.observe(this, FunctionObserver(FindMessageMapConsumer(this)))

        messagePreview.adapter = conversationAdapter
        messagePreview.layoutManager = LinearLayoutManager(this)

        // Status and delivery receipt each go to their own consumer. Both EventBus handlers also
        // read the status value to decide whether an event concerns the shown message.
        viewModel.status.observe(this, FunctionObserver(FindMessageStatusConsumer(this)))
        viewModel.deliveryReceipt.observe(this, FunctionObserver(FindMessageDeliveryConsumer(this)))

        Timber.i("RefreshMessages onCreate")

        // Fires when playback starts. Progress is driven only when the started message matches the
        // player's current messageId or correlation_id.
        conversationAudioProgressListener.onStart = { message ->
            val messageIdPlaying =
                message.id == conversationAudioProgressListener.messageId ||
                        message.correlation_id == conversationAudioProgressListener.correlationId
            if (messageIdPlaying) {
                // Current player position in milliseconds, or 0 when there is no media player.
                val playbackPosition = conversationAudioProgressListener.mediaPlayer?.currentPosition ?: 0
                // Converted to 100 ms ticks by integer division. A position of 2350 ms gives 23,
                // so the loop below reports 2400, then 2500, and so on, one tick every 100 ms.
                val syncPosition = playbackPosition / 100L
                // The adapter gets the exact position once at start. message.id must be non-null
                // here, since the !! throws otherwise.
                conversationAdapter.notifyAudioProgress(playbackPosition, message.id!!)
                // update the playback position every 100ms
                audioPlaybackSyncJob = lifecycleScope.launch {
                    var elapsed = syncPosition
                    // Runs until onComplete, onPause or onStop cancels the job, or until
                    // lifecycleScope ends with the activity. The count is never re-read from the
                    // player, so it tracks elapsed time rather than the real position.
                    while (isActive) {
                        delay(100L)
                        elapsed++
                        conversationAdapter.notifyAudioProgress((elapsed * 100).toInt(), message.id!!)
                    }
                }
            }
        }

        conversationAudioProgressListener.onComplete = {
            audioPlaybackSyncJob?.cancel()
        }

        // Stops the ticking and redraws the whole list so the preview rebinds from the adapter's
        // own state.
        conversationAudioProgressListener.onPause = {
            audioPlaybackSyncJob?.cancel()

            conversationAdapter.notifyDataSetChanged()
        }

        // Resets the shown progress to 0 for the player's messageId, then stops the ticking. The
        // full refresh is posted to the preview's queue, so it runs after this callback returns.
        conversationAudioProgressListener.onStop = {
            conversationAdapter.notifyAudioProgress(0, conversationAudioProgressListener.messageId)
            audioPlaybackSyncJob?.cancel()
            messagePreview.post { conversationAdapter.notifyDataSetChanged() }
        }

        // Set up the Compose View
        findViewById<ComposeView>(androidx.appcompat.R.id.search_bar).setContent {
            // Hosts the search row inside the ComposeView taken from the activity layout.
            FindMessageContent()
        }
    }

    @Composable
    private fun FindMessageContent() {
        // Holds the typed text across recompositions. It starts empty again if the activity is
        // recreated, since remember does not save state.
        val state = remember { mutableStateOf(TextFieldValue()) }

        //ensure the keyboard pops up when the views display
        val focusRequester = remember { FocusRequester() }

        Row(
            modifier = Modifier
                .padding(16.dp)
                .background(color = Color.White, shape = RoundedCornerShape(30.dp))
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            TextField(
                value = state.value,
                onValueChange = {
                    state.value = it
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onGloballyPositioned {
                        // Asks for focus each time the field is laid out or moved, so it holds
                        // focus whenever the row is shown.
                        focusRequester.requestFocus()
                    },
                textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
                placeholder = {
                    Text(resourceService.getString(R.string.find_message_by_id))
                },
                singleLine = true,
                colors = TextFieldDefaults.textFieldColors(
                    textColor = Color.Black,
                    backgroundColor = Color.Transparent,
                    // the cursor takes the accent colour of the build profile
                    cursorColor = colorResource(
                        if (AppProfile.getProfileName() == "ENVESTNET") R.color.accent_envestnet
                        else if (AppProfile.getProfileName() == "WABASH") R.color.accent_wabash
                        else R.color.accent
                    ),
                    focusedIndicatorColor = Color.Transparent,
                )
            )

            // Passes the field's text to the view model exactly as typed, including an empty
            // string. Results arrive through the LiveData observers set in onCreate, not here.
            IconButton(
                onClick = {
                    viewModel.loadMessage(state.value.text)
                },
                modifier = Modifier
                    .padding(end = 6.dp)
                    .background(color = AppColors.primaryColor, shape = CircleShape)
            ) {
                Icon(imageVector = Icons.Filled.Search, contentDescription = null)
            }
        }
    }

    /**
     * Runs on an EventBus background thread because of ThreadMode.ASYNC. It reloads only when the
     * sent id equals the packet_id of the status currently shown, and does nothing while no status
     * has loaded.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC, priority = -1)
    fun onEventMainThread(messageSentEvent: BroadcastEvents.MessageSentEvent) {
        val packetId = messageSentEvent.id
        if (viewModel.status.value?.packet_id == packetId) {
            Timber.i("RefreshMessages on MessageReadReceipt")
            viewModel.loadMessage(packetId)
        }
    }

    /**
     * The toolbar's up arrow reports android.R.id.home, and here it closes this screen rather than
     * navigating to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears the file service cache whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        fileService.clearCache()
    }

    /**
     * Registration is guarded because EventBus rejects registering the same subscriber twice.
     * Pairing it with onStop means events are handled only while the activity is started.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops any audio playing in the preview before the screen is hidden.
        conversationAdapter.stopAudio()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The preview list's listener callbacks are accepted but do nothing here. Selecting,
     * long-pressing, burning, toggling details or replying in the preview has no effect on this
     * screen.
     */
    override fun onMessageSelected(message: Message2) {
    }

    override fun onMessageLongPressed(message: Message2) {
    }
    override fun onBurnMessage(message: Message2) {
    }

    override fun onDetailsToggled(int: Int) {
    }

    override fun onReplyClicked(message: Message2) {
    }

    fun onLoadMore() {
    }

    fun onScrollToBottom() {
    }

    /**
     * Runs on the main thread. Like the sent-event handler, it reloads only when the updated
     * message's packet_id equals that of the shown status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    fun onEventMainThread(event: BroadcastEvents.MessageUpdatedEvent) {
        val eventMsgPacketId = event.message.packet_id
        if (viewModel.status.value?.packet_id == eventMsgPacketId) {
            Timber.i("RefreshMessages on MessageReadReceipt")
            viewModel.loadMessage(eventMsgPacketId)
        }
    }
}
