package com.fenvotor.saltim.testing

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A 1:1 chat opened as a user opens it after a peer wrote first: from the message's notification. */
object Chats {
    /** Signs [alias] in with [peer] in the roster and its keys on the portal, the app in the background; returns the app's JID. */
    fun signInWith(alias: String, peer: OlmPeer): String {
        val me = SignedIn.signIn(alias)
        SignedIn.until("${peer.jid} in the roster") { SignedIn.app.contactRepository.findContactByJid(peer.jid) != null }
        SignedIn.until("the app's one-time keys on the portal") { SignedIn.servers().oneTimeKeyCount(me) > 0 }
        SignedIn.next!!.pause().stop()
        return me
    }

    /** [peer] opens a session on the app's keys and writes [text] (with an attachment's JSON) to the app's JID [me]. */
    fun peerWrites(me: String, peer: OlmPeer, text: String, attachmentJson: String? = null) {
        peer.openSession(me)
        peer.send(me, text, attachmentJson = attachmentJson)
    }

    /** The chat the latest notification leads to, opened as a tap on it opens it. */
    fun openFromNotification(): ActivityController<SingleConversationActivity> {
        val notifications = shadowOf(SignedIn.app.getSystemService(NotificationManager::class.java))
        SignedIn.until("the notification") { notifications.allNotifications.isNotEmpty() }
        val launcher = open(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent)
        @Suppress("UNCHECKED_CAST")
        return open(shadowOf(launcher.get()).nextStartedActivity) as ActivityController<SingleConversationActivity>
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}
