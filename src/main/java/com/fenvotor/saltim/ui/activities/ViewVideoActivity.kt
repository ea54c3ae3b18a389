/*
 * Plays a video through a ConversationFragment placed in the container. The fragment is set up
 * from the message id, view-when-ready and start position extras that the launcher writes. On
 * creation the activity registers with the default EventBus and posts a media cleanup event before
 * loading the fragment. It closes when an AttachmentBurnEvent's id equals the message id extra.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.fenvotor.saltim.attachments.AttachmentEvents
import events.AttachmentBurnEvent
import app.contacts.ConversationFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import timber.log.Timber

class ViewVideoActivity : BaseActivity() {
    companion object {
        private const val UNSET_VALUE = -1
    }


    override fun onConnectionEstablished() {
    }

    override fun onConnectionLost() {
    }

    object ViewVideoLauncher {

        fun startWithDefaults(context: Context, msgIds: Long, flags: Int) {
            // viewWhenReady is true when the bit with value 4 is set in flags: flags 5 gives true
            // and 2 gives false. Playback always starts at position 0.
            start(
                context,
                msgIds,
                viewWhenReady = flags and 4 != 0,
                currentPosition = 0,
            )
        }

        fun start(
            context: Context,
            msgIds: Long,
            viewWhenReady: Boolean,
            currentPosition: Long,
        ) {
            val intent = Intent(context, ViewVideoActivity::class.java).apply {
                putExtra("EXTRA_MSG_IDS", msgIds)
                putExtra("EXTRA_VIEW_WHEN_READY", viewWhenReady)
                putExtra("EXTRA_CURRENT_POSITION", currentPosition)
            }

            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_video)
        EventBus.getDefault().register(this)

        EventBus.getDefault().post(AttachmentEvents.MediaCleanup())

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = null

        // Load ConversationFragment.
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(
            fenvotor.com.saltim.R.id.frag_container,
            ConversationFragment.newInstance(
              msgIds = intent.getLongExtra("EXTRA_MSG_IDS", UNSET_VALUE.toLong()),
              viewWhenReady = intent.getBooleanExtra("EXTRA_VIEW_WHEN_READY", true),
              currentPosition = intent.getLongExtra("EXTRA_CURRENT_POSITION", 0),
            )
        )
        transaction.commitAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentBurnEvent) {
        Timber.d("Attachment burn -> event.id: $event.id intent.id:  ${intent.extras?.getLong(
            "EXTRA_MSG_IDS")}")
        // Compares the burned id with the message id extra; a match shows a toast and closes the
        // activity.
        if (event.id == intent.extras?.getLong("EXTRA_MSG_IDS")) {
            // It is - tear down the activity
            Toast.makeText(
                this,
                "Attachment has been burned",
                Toast.LENGTH_SHORT
            ).show()
            onBackPressed()
        }
    }
}
