/*
 * Responds to screenshot detection on a profile screen. Files whose names start with a dot are
 * skipped. When screenshots are enabled in preferences, it builds a notice for the other user's
 * JID. In velvator mode the notice goes to the outgoing velvator handler, otherwise onto the event
 * bus.
 */
package app.contacts

import app.chat.JidHolder
import app.events.BroadcastEvents
import app.chat2.ScreenshotDetectionDelegate
import java.io.File
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ScreenshotListener(private val owner: ProfileFragment) : ScreenshotDetectionDelegate.ScreenshotCallback {
    override fun onInactive() {
        Timber.i("Screenshot taken with denied permission")
    }

    override fun onScreenshot(screenPath: String) {
        Timber.i("Screenshot taken: $screenPath")
        // Only the last path segment is checked. "/pics/.pending.png" gives ".pending.png", which
        // is ignored.
        val screenOnly = File(screenPath).name
        if (screenOnly.startsWith(".")) {
            Timber.i("Ignoring screenshot file as it is a temp file")
            return
        }

        if (owner.preferenceService.isScreenshotEnabled()) {
            // Without a JID for the other user, nothing is sent.
            val otherUserJid = owner.otherUserJid ?: return
            // A single recipient. The text comes from a string resource filled with this user's
            // display name.
            val messageContent = BroadcastEvents.MessageContent(
                arrayListOf(
                    otherUserJid
                ),
                owner.getString(
                    R.string.icn_screenshot_other_user, JidHolder.getDisplayName()
                ),
                null, null, null, null, null, null, null, false, null, null,
                null, null, true, "screenshot", null, false, null
            )

            // In velvator mode the screenshot notice goes through the outgoing velvator handler.
            // Otherwise it is posted on the event bus.
            if (owner.preferenceService.isVelvatorEnabled())
                owner.outgoingVelvatorHandler.apply { OnSendRequest(messageContent) }
            else
                EventBus.getDefault().post(messageContent)
        } else
            Timber.i("Attempted screenshot but screenshots not enabled")
    }
}
