/*
 * Shows the broadcast messages of one channel, named by the "EXTRA_JID" extra that createIntent
 * sets, and keeps the list current through EventBus events. onCreate builds the adapter and
 * observes the view model's message LiveData, which replaces the adapter's list and marks unread
 * incoming messages as read. onResume looks up the group; if none is found it finishes, otherwise
 * it shows the FAB only for admins and starts a refresh. The event handlers check each event
 * against that group's jid, then add, remove or reload messages, retitle the screen, or close it.
 * adapter.messages and group are the state that all of these share.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.broadcast.BroadcastMessageService
import app.calls.AttachmentRepository
import app.calls.GroupRepository
import app.chat.broadcast.BroadcastMessageAdapter2
import app.databinding.BroadcastListBindingBase
import app.groupinfo.dialogs.ActivityNavigationClickListener
import app.groupinfo.dialogs.BaseActivity3
import app.groupinfo.dialogs.BroadcastItemInsertedRunnable
import kotlinx.coroutines.launch
import app.chat2.HideKeyboardTask
import app.files.FileService
import kotlinx.coroutines.Dispatchers
import broadcastactions.LoadBroadcastsAction
import broadcastactions.RefreshGroupAction
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel
import events.AdminChangedEvent
import app.events.BroadcastEvents.BroadcastAddedEvent
import app.events.BroadcastEvents.BroadcastDeletedEvent
import app.events.BroadcastEvents.BroadcastRefreshEvent
import app.events.BroadcastSyncEvent
import events.ChannelDestroyedEvent
import events.ChannelUpdatedEvent
import java.util.Date
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import timber.log.Timber
import ui.ViewHelpers.Companion.hideView
import ui.ViewHelpers.Companion.setViewVisible
import ui.ViewHelpers.Companion.showView

class BroadcastChannelActivity : BaseActivity3() {
    @Inject
    lateinit var fileService: FileService

    @Inject
    lateinit var groupRepository: GroupRepository

    @Inject
    lateinit var attachmentRepository: AttachmentRepository

    @Inject
    lateinit var broadcastMessageService: BroadcastMessageService

    /**
     * Read from the intent in onCreate; when null or empty, onResume skips the group lookup.
     */
    var jid: String? = null
    lateinit var binding: BroadcastListBindingBase
    lateinit var fab: FloatingActionButton
    lateinit var adapter: BroadcastMessageAdapter2

    val viewModel: BroadcastChannelActivityViewModel by viewModels()

    /**
     * Stays null until onResume or a BroadcastSyncEvent looks it up, and every event handler
     * filters against it.
     */
    var group: Group2? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // After the back navigation, the adapter's media playback is stopped and the adapter is
        // paused.
        adapter.mediaPlayer?.stop()
        adapter.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.AppHelper.getInstance()
        setTheme(SaltIMApplication.themeResId)
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.activity_broadcast_channel, null, false)
        setContentView(binding.root)
        jid = intent.extras?.getString("EXTRA_JID")

        if ("com.example.messenger".equals("com.example.partner", true)) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        fab = findViewById(R.id.fab)
        // The FAB's visibility follows the admin flag, set in onResume and on AdminChangedEvent.
        fab.setOnClickListener(ActivityNavigationClickListener(this, 0))
        // The broadcast permission flag is read once, here, and does not change for this adapter.
        adapter = BroadcastMessageAdapter2(
            fileService,
            preferenceService,
            viewModel.repository.hasBroadcastPermission(),
            ArrayList(),
            lifecycle,
            false,
            attachmentRepository,
            groupRepository,
            broadcastMessageService,
        )

        val messageLayoutManager = LinearLayoutManager(this)
        messageLayoutManager.stackFromEnd = true
        // With reverseLayout, index 0 is drawn at the bottom, so index-based updates such as the
        // insert handler rely on both flags.
        messageLayoutManager.reverseLayout = true
        binding.broadcastRecycler.layoutManager = messageLayoutManager
        binding.broadcastRecycler.adapter = adapter
        // Notification id 0 is cancelled each time the view model emits true.
        viewModel.cancelNotificationsLiveData.observe(this) {
            Timber.i("shouldCancelNotifications: $it")
            if (it) NotificationHelper.cancelNotification(0, this@BroadcastChannelActivity)
        }
        // Runs in viewModelScope, so the first load is tied to the view model's lifetime rather
        // than to this activity instance.
        viewModel.viewModelScope.launch(Dispatchers.Main, block = LoadBroadcastsAction(viewModel))
        viewModel.messagesLiveData.observe(this) {
            // Copying into a new ArrayList keeps the handlers' add and remove calls off the list
            // held by the LiveData.
            adapter.messages = ArrayList(it)
            adapter.notifyDataSetChanged()

            if(adapter.messages.size > 0) {
                hideView(binding.noBroadcastsText)
            } else {
                showView(binding.noBroadcastsText)
            }

            // Each emission marks incoming messages that have no readAt: the time is set, the row
            // is saved with update(), and then BroadcastHelper.markRead is called. A message that
            // is already marked is skipped.
            for (m in adapter.messages) {
                if (m.readAt == null && !m.outgoing) {
                    m.readAt = Date()

                    m.update()

                    BroadcastHelper.markRead(m)
                }
            }
        }
    }

    /**
     * POSTING mode runs on the poster's thread, and EventBus lets only such subscribers cancel
     * delivery; priority 1 places it ahead of default-priority subscribers.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    fun onEvent(event: BroadcastAddedEvent) {
        val m = event.broadcastMessage
        if (m.groupJid == group?.jid) {
            // The contains check stops a duplicate insert when the same message arrives twice.
            if (!adapter.messages.contains(m)) {
                adapter.messages.add(m)

                // The message was absent before the add, so indexOf finds the new entry at the
                // end; with 5 messages it returns 5.
                val index = adapter.messages.indexOf(m)
                val manager = binding.broadcastRecycler.layoutManager as LinearLayoutManager
                val last = manager.findLastVisibleItemPosition()

                // The event comes on the main thread, so the insert is told at once: a reload of
                // the list, queued before it, would otherwise replace the list in between.
                BroadcastItemInsertedRunnable(
                    this,
                    index,
                    last
                ).run()

                // After the local insert, the list is reloaded from storage for the message's
                // group.
                viewModel.loadBroadcasts(m.groupJid)

                if (m.readAt == null && !m.outgoing) {
                    m.readAt = Date()

                    m.update()

                    BroadcastHelper.markRead(m)
                }
            }

            // The empty text is only recomputed for events that match this channel.
            val emptyVisibility = if (adapter.messages.isEmpty()) View.VISIBLE else View.GONE
            binding.noBroadcastsText.visibility = emptyVisibility
        }

        // Only alerts reach lower-priority subscribers
        if (!m.isAlert) {
            EventBus.getDefault().cancelEventDelivery(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    fun onEvent(event: BroadcastRefreshEvent) {
        var bm = event.broadcastMessage
        // Only a refresh for the shown channel relaunches RefreshGroupAction; other channels'
        // refreshes just update the empty text.
        if (bm.groupJid == group?.jid) {
            group?.let {
                viewModel.viewModelScope.launch(Dispatchers.Main, block = RefreshGroupAction(viewModel, it.jid))
            }
        }

        val emptyVisibility = if (adapter.messages.isEmpty()) View.VISIBLE else View.GONE
        binding.noBroadcastsText.visibility = emptyVisibility
    }

    override fun onPause() {
        super.onPause()
        // Temporary files are deleted and a MediaCleanup event is posted each time the screen
        // leaves the foreground.
        fileService.deleteTemporaryFiles()
        EventBus.getDefault().post(AttachmentEvents.MediaCleanup())
    }

    override fun onResume() {
        super.onResume()

        // A jid that is not found finishes the activity, and the return leaves onResume itself
        // because let is inline, so the toolbar and refresh are skipped.
        jid?.takeIf { it.isNotEmpty() }?.let {
            group = groupRepository.findGroupByJid(it)
            viewModel.loadBroadcasts(it)
            val current = group
            if (current == null) {
                finish()
                return
            }
            setViewVisible(fab, current.admin)
        }

        setSupportActionBar(binding.toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        binding.titleText.text = group?.name
        invalidateOptionsMenu()
        group?.let {
            viewModel.viewModelScope.launch(Dispatchers.Main, block = RefreshGroupAction(viewModel, it.jid))
        }

        // Hiding the keyboard is posted with a 100 ms delay on the recycler's message queue, not
        // run at once.
        binding.broadcastRecycler.postDelayed(HideKeyboardTask(this, binding.broadcastRecycler), 100)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onConnectionEstablished() {}
    override fun onConnectionLost() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ChannelUpdatedEvent) {
        Timber.v("[BC-CHANNEL-ACT] Channel updated. Reloading group info")
        // The group is re-read only to update the title; the group field keeps its old value, and
        // the activity closes if the lookup finds nothing.
        val updated = group?.jid?.let {
            groupRepository.findGroupByJid(it)
        }
        if (updated == null) finish()
        else binding.titleText.text = updated.name
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ChannelDestroyedEvent) {
        Timber.v("[BC-CHANNEL-ACT] Channel destroyed.")
        // Whether this matches depends on how Group2 defines equality.
        if(group == e.channel) finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: AdminChangedEvent) {
        // The member's jid is compared with the group's jid; any other value leaves the FAB
        // unchanged.
        if(!(group?.jid == e.member.jid)) return
        Timber.v("[BC-CHANNEL-ACT] Group Role Changed, updating FAB")
        setViewVisible(fab, e.member.admin)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: BroadcastSyncEvent) {
        Timber.v("[BC-CHANNEL-ACT] Channel updated. Reloading group info")
        // Unlike the ChannelUpdatedEvent handler, this replaces the group field, so later events
        // compare against the new lookup.
        group = jid?.let { groupRepository.findGroupByJid(it) }

        group?.let {
            binding.titleText.text = it.name
            invalidateOptionsMenu()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    fun onEvent(event: BroadcastDeletedEvent) {
        val bm = event.broadcastMessage
        if (bm.groupJid == group?.jid) {
            if(adapter.messages.contains(bm)) {
                // The index is taken before removal so notifyItemRemoved gets the old position;
                // removing the third of five messages reports 2.
                val index = adapter.messages.indexOf(bm)
                adapter.messages.remove(bm)
                adapter.notifyItemRemoved(index)
            }
        }
        val emptyVisibility = if (adapter.messages.isEmpty()) View.VISIBLE else View.GONE
        binding.noBroadcastsText.visibility = emptyVisibility
    }

    companion object {
        /**
         * Uses the same "EXTRA_JID" key that onCreate reads.
         */
        fun createIntent(context: Context, roomJid: String): Intent {
            return Intent(context, BroadcastChannelActivity::class.java).putExtra("EXTRA_JID", roomJid)
        }
    }
}
