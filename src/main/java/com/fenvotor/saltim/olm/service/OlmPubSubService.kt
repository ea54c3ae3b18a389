/*
 * Subscribes this account to a contact's pubsub node and hands each item published there to a
 * caller-supplied callback along with the node. subscribeToPubSubNode turns the contact JID into
 * the node ID, cancels this account's earlier subscriptions on that node, attaches the listener
 * and then subscribes. Every pubsub call goes through a PubSubManager built from the current XMPP
 * connection. shouldResend and the awaiting-OTK helpers read and clear per-JID state kept in
 * PrefsHelper, so a handler can tell whether a delayed publish still calls for a resend.
 */
package com.fenvotor.saltim.olm.service

import com.fenvotor.saltim.PrefsHelper
import app.chat.XmppConnectionService
import app.profile.AppConfig
import com.fenvotor.saltim.SaltIMApplication
import app.device.PreferenceService
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.pubsub.Item
import org.jivesoftware.smackx.pubsub.ItemPublishEvent
import org.jivesoftware.smackx.pubsub.LeafNode
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener
import timber.log.Timber

class OlmPubSubService(
    private val xmppConnectionService: XmppConnectionService,
    private val preferenceService: PreferenceService
) {

    private fun getMyJid() = SaltIMApplication.isForeground.run { SaltIMApplication.AppHelper.xmppJid }

    private fun getNodeForId(id: String): LeafNode? {
        return try {
            // A null connection (the !! in getPubSubManager) and a node that is not a LeafNode
            // both throw here, so either case ends in null.
            getPubSubManager().getNode(id) as LeafNode
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    private fun getPubSubManager() = PubSubManager.getInstance(getXmppConnection()!!)

    private fun getXmppConnection(): XMPPConnection? = xmppConnectionService.connection

    private fun isMe(jid: String?) = jid == getMyJid()

    fun isAfterLastAttempt(jid: String, time: Long): Boolean {
        return PrefsHelper.isAwaitingOtkExpired(jid, time)
    }

    fun removeAwaitingOtkJid(jid: String) {
        PrefsHelper.removeAwaitingOtkJid(jid)
    }

    /**
     * Unsubscribe any existing (my) node subscriptions
     */
    fun removeNodeSubscriptions(node: LeafNode) {
        try {
            // Only subscriptions whose JID equals this account's JID are cancelled, each by its
            // own subscription ID; one failure stops the loop and is only logged.
            node.subscriptions
                .filter { isMe(it.jid) }
                .forEach { node.unsubscribe(getMyJid(), it.id) }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun shouldResend(items: ItemPublishEvent<Item>, jid: String): Boolean {
        return if (items.isDelayed) {
            val publishDate = items.publishedDate.time
            val actualJid: String = jid.replaceFirst("_at_", "@")
            isAfterLastAttempt(actualJid, publishDate)
        } else {
            true
        }
    }

    /**
     * A pubsub node ID is the account JID with '@' replaced by '_at_', followed by '@' and the XMPP host.
     *
     * All account JIDs must be converted to this inside pubsub calls.
     */
    fun subscribeToPubSubNode(
        id: String,
        onPreKeyReceived: (itemEvent: ItemPublishEvent<Item>, node: LeafNode) -> Unit
    ): Boolean {
        if (getXmppConnection() != null) {
            getNodeForId(
                "${id.replaceFirst("@", "_at_")}@${AppConfig.getXmppHost()}"
            )?.apply {
                removeNodeSubscriptions(this)

                // The listener is attached before subscribing and stays attached even when
                // subscribe throws and false is returned.
                addItemEventListener(ItemEventListener<Item> {
                    onPreKeyReceived(it, this)
                })

                try {
                    subscribe(getMyJid())
                    return true
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            // Node not found or subscription failed
            return false
        } else {
            Timber.e("No connection to subscribe to pubsub node for: $id")
        }

        return false
    }

}
