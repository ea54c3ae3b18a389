/*
 * Shows the details of one broadcast message, chosen by the EXTRA_BC_ID extra, inside a themed
 * data-bound screen. onCreate binds the view model, then starts a refresh. Each non-null
 * broadcastStats value reloads the message from the database and replaces the list adapter with a
 * new one holding just that message. A BroadcastCancelledEvent with a null uuid closes the screen.
 * Leaving the foreground deletes the file service's temporary files.
 */
package com.fenvotor.saltim.ui.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import app.chat.broadcast.BroadcastMessageAdapter2 as BroadcastMessageAdapter
import app.groupinfo.dialogs.BaseSaltActivity
import app.files.FileService
import app.calls.AttachmentRepository
import app.calls.GroupRepository

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel

import refresh.ActivityRefreshListener

import app.broadcast.BroadcastMessageService

import javax.inject.Inject

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import fenvotor.com.saltim.R
import app.databinding.BroadcastInfoBindingBase

import app.events.BroadcastEvents

class BroadcastInfoActivity : BaseSaltActivity() {

    val viewModel: BroadcastInfoViewModel by viewModels()

    @Inject lateinit var fileService: FileService
    @Inject lateinit var attachmentRepository: AttachmentRepository
    @Inject lateinit var groupRepository: GroupRepository
    @Inject lateinit var broadcastMessageService: BroadcastMessageService

    lateinit var bcAdapter: BroadcastMessageAdapter

    override fun onBackPressed() {
        super.onBackPressed()
        // bcAdapter is assigned only after broadcastStats emits a non-null value, so pressing back
        // earlier would otherwise throw UninitializedPropertyAccessException.
        if (!::bcAdapter.isInitialized) return
        bcAdapter.mediaPlayer?.stop()
        bcAdapter.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // needs to be above super.onCreate call
        SaltIMApplication.AppHelper.getInstance()
        setTheme(SaltIMApplication.themeResId)

        super.onCreate(savedInstanceState)

        // The -1 fallback applies only when there are no extras at all; a bundle without the key
        // makes getLong return 0.
        viewModel.broadcastId = intent.extras?.getLong("EXTRA_BC_ID") ?: -1L

        val binding = BroadcastInfoBindingBase.inflate(layoutInflater)
        binding.viewModel = viewModel
        // The lifecycle owner lets the layout's bindings observe the view model's LiveData.
        binding.lifecycleOwner = this
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val titleText = getString(R.string.broadcast_info)
        binding.titleView.text = titleText

        // Every non-null emission builds a fresh adapter, so the previous adapter and its media
        // player are replaced rather than updated.
        viewModel.broadcastStats.observe(this) { netStat ->
            netStat ?: return@observe
            val broadcastMessage = DatabaseManager.getBroadcastMessageDao().load(viewModel.broadcastId)
            val isEnabled = viewModel.settings.isEnabled()

            bcAdapter =
                BroadcastMessageAdapter(
                    fileService,
                    preferences,
                    isEnabled,
                    arrayListOf(broadcastMessage),
                    lifecycle,
                    true,
                    attachmentRepository,
                    groupRepository,
                    broadcastMessageService
                )

            with(binding.messageList) {
                adapter = bcAdapter
                layoutManager = LinearLayoutManager(this@BroadcastInfoActivity)
                isNestedScrollingEnabled = false
            }
            // The adapter always holds exactly one item, the message loaded just above, which may
            // be null if the DAO finds no row.
            bcAdapter.notifyDataSetChanged()
        }

        viewModel.showRefresh.observe(this) { mShowRefresh ->
            if (mShowRefresh!!) Toast.makeText(this, getString(R.string.refresh_stats), Toast.LENGTH_SHORT).show()
        }

        binding.refreshLayout.setOnRefreshListener(ActivityRefreshListener(this))

        viewModel.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bc_info, menu)
        return true
    }

    /**
     * MAIN thread mode lets the toast and finish run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBroadcastCancelled(event: BroadcastEvents.BroadcastCancelledEvent) {
        // Only a null uuid closes the screen; events with a uuid are ignored.
        event.uuid ?: run {
            Toast.makeText(this, getString(R.string.broadcast_burned), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After finish, super still handles the item, and its result is returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, not only when the screen closes.
        fileService.deleteTemporaryFiles()
    }

    override fun onRefresh() {
        // Results come back through the broadcastStats and showRefresh observers set up in
        // onCreate.
        viewModel.refresh()
    }

    /**
     * Reset has no effect on this screen.
     */
    override fun onReset() = Unit
}
