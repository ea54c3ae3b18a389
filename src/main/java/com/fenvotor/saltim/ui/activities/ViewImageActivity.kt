/*
 * Shows one attachment by placing a ProfileFragment, built from the caption, attachment id and jid
 * extras, in the container. It closes itself when that attachment is burned or its broadcast
 * message is deleted. The launcher writes the extras that onCreate and onNewIntent read. The
 * attachmentId getter reads the current intent, so after onNewIntent both event handlers compare
 * against the newly delivered attachment. Both handlers run on the main thread through the default
 * EventBus, registered in onCreate.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import base.ViewImageBaseActivity
import app.profile.AppConfig
import events.AttachmentBurnEvent
import app.events.BroadcastEvents
import app.contacts.ProfileFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import timber.log.Timber

class ViewImageActivity : ViewImageBaseActivity() {
    companion object {
        /**
         * Attachment id passed to the fragment when the extra is absent.
         */
        private const val UNSET_VALUE = -1
    }

    object ViewImageLauncher {
        fun start(
            context: Context,
            caption: String?,
            attachmentId: Long?,
            jid: String?,
        ) {
            val intent = Intent(context, ViewImageActivity::class.java).apply {
                putExtra("extra_msg_caption", caption)
                putExtra(
                    "extra_attachment_id",
                    attachmentId
                )
                putExtra("extra_jid", jid)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentBrand = AppConfig.getProfileName()

        // The theme is chosen by profile name; any other name gets the default theme.
        val themeID = when (currentBrand) {
            "ENVESTNET" -> R.style.AppThemeEnvestnet
            "WABASH" -> R.style.AppThemeWabash
            else -> R.style.AppTheme
        }
        setTheme(themeID)
        setContentView(R.layout.activity_view_image)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = null

        EventBus.getDefault().register(this)

        val jid = intent.getStringExtra("extra_jid")
        // Without a jid no fragment is created and the container stays empty.
        if (jid != null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(
                R.id.frag_container,
                ProfileFragment.newInstance(
                    intent.getStringExtra("extra_msg_caption"),
                    intent.getLongExtra(
                        "extra_attachment_id",
                        UNSET_VALUE.toLong()
                    ),
                    jid
                )
            )
            // Allowing state loss lets the commit go through even after the activity state has
            // been saved.
            transaction.commitAllowingStateLoss()
        }
    }

    override fun onConnectionEstablished() {
        // no-op
    }

    override fun onConnectionLost() {
        // no-op
    }

    val attachmentId: Long?
        get() {
            // Reads the current intent each time; Bundle.getLong gives 0, not UNSET_VALUE, when
            // the key is missing.
            return intent.extras?.getLong("extra_attachment_id")
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBroadcastDeleted(event: BroadcastEvents.BroadcastDeletedEvent) {
        val broadcastMsg = event.broadcastMessage
        // Closes only when the deleted broadcast carried an attachment id equal to the one shown;
        // a null id never matches.
        if (broadcastMsg?.attachment_id != null && broadcastMsg.attachment_id == attachmentId) {
            Timber.i("Broadcast message with attachment id: $attachmentId has been burned. Closing ViewImageActivity")
            onBackPressed()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentBurnEvent) {
        if (event.id == attachmentId) {
            Timber.i("Attachment with id: $attachmentId has been burned. Closing ViewImageActivity")
            Toast.makeText(this, "Attachment has been burned", Toast.LENGTH_SHORT).show()
            onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Storing the new intent makes attachmentId, and so both event checks, follow the new
        // image.
        setIntent(intent)

        // Load new image
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // A new intent without a jid leaves the current fragment in place, and the opened
        // transaction is never committed.
        intent?.getStringExtra("extra_jid")
            ?.let {
                transaction.replace(
                    R.id.frag_container,
                    ProfileFragment.newInstance(
                        intent.getStringExtra("extra_msg_caption"),
                        intent.getLongExtra(
                            "extra_attachment_id",
                            UNSET_VALUE.toLong()
                        ),
                        it
                    )
                )
                transaction.commitAllowingStateLoss()
            }
    }
}
