/*
 * Listens to roster and presence changes from an XMPP connection. Presence changes other than the
 * silent status are posted on the event bus as the sender's bare JID. Any change to roster
 * entries, or a manual request, schedules a delayed roster refresh on a handler.
 */
package com.fenvotor.saltim.roster.listener

import android.os.Handler
import com.fenvotor.saltim.SaltIMApplication
import events.PresenceChangedEvent
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.RosterListener
import org.jxmpp.jid.Jid
import roster.RosterManager
import timber.log.Timber

class XmppRosterListener : RosterListener {
    /**
     * The handler is bound to the looper of the thread that constructs the listener, and the
     * refresh runs on that thread.
     */
    private val handler = Handler()

    companion object {
        const val TAG = "XMPPRosterListener"
        const val FILTER = "[ROSTER]"
        // Delay in milliseconds before a roster refresh.
        const val ROSTER_TIMER = 5000
    }

    override fun presenceChanged(presence: Presence) {
        Timber.i("$FILTER Received presence: $presence")
        // We dont care about silent hits
        if (!"silent".equals(presence.status, ignoreCase = true)) {
            // inform listeners that the contact's presence changed, using the bare JID
            EventBus.getDefault().post(PresenceChangedEvent(presence.from.toString().split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]))
        }
    }

    override fun entriesUpdated(collection: Collection<Jid>) {
        Timber.v("$FILTER iq:roster:entriesUpdated")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    override fun entriesDeleted(collection: Collection<Jid>) {
        Timber.v("$FILTER iq:roster:entriesDeleted")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    override fun entriesAdded(collection: Collection<Jid>) {
        Timber.v("$FILTER iq:roster:entriesAdded")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    fun requestRosterSync() {
        Timber.v("$FILTER roster sync manually requested")
        handler.postDelayed(updateRosterRunnable, ROSTER_TIMER.toLong())
    }

    fun removeCallbacks() {
        Timber.v("$FILTER Removing Callbacks")
        // Cancels every queued refresh, so no roster request follows until something posts again.
        handler.removeCallbacks(updateRosterRunnable)
    }

    private val updateRosterRunnable: Runnable = object : Runnable {
        override fun run() {
            Timber.v("$FILTER updateRosterRunnable running")
            // Drops any other queued copies of itself, so a burst of changes yields one request.
            // For example, changes at 0, 1 and 2 seconds queue runs at 5, 6 and 7 seconds, and the
            // run at 5 cancels the other two.
            handler.removeCallbacks(this)
            RosterManager.requestRoster(SaltIMApplication.getInstance().applicationContext, null)
        }
    }
}
