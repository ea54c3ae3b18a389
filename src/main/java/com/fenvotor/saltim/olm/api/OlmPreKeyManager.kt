/*
 * Uses XMPP PubSub to learn when a contact has pushed fresh pre-keys, and to tell others when this
 * device has pushed its own. A contact's node id is their JID with the first "@" turned into
 * "_at_", followed by "@" and the XMPP host. subscribeToPubSubNode drops older subscriptions and
 * listeners, then registers one listener and subscribes. On an accepted keys-pushed event, the
 * listener clears the awaiting-OTK mark that OlmNetworkUtils sets on a failed fetch, resets
 * undelivered messages and posts PreKeysPushedEvent. nodeListeners keeps one listener per contact
 * so a resubscribe or unsubscribe can detach it.
 */
package com.fenvotor.saltim.olm.api

import com.fenvotor.saltim.PrefsHelper
import androidx.compose.runtime.internal.StabilityInferred

import app.profile.AppConfig

import chat.ext.KeysPushedExtension

import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.pubsub.Item
import org.jivesoftware.smackx.pubsub.LeafNode
import org.jivesoftware.smackx.pubsub.PayloadItem
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.jivesoftware.smackx.pubsub.Subscription
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener

import java.util.concurrent.ConcurrentHashMap

import app.messages.MessageRepository

import timber.log.Timber

import app.events.PreKeysPushedEvent

import org.greenrobot.eventbus.EventBus

@StabilityInferred(parameters = 0)
class OlmPreKeyManager(private val messageRepository: MessageRepository) {

    private val preKeyThreshold = PREKEY_THRESHOLD
    private val preferences = com.fenvotor.saltim.PrefsHelper()
    /**
     * Keyed by the contact JID in its "_at_" form, as built in subscribeToPubSubNode.
     */
    private val nodeListeners = ConcurrentHashMap<String, ItemEventListener<Item>>()

    fun getPREKEY_THRESHOLD(): Int {
       return preKeyThreshold
    }

    /**
     * Publishes a KeysPushedExtension item with id "1" to the given node; any exception is logged
     * and reported as false rather than thrown.
     */
    fun sendNodeEvent(leafNode: LeafNode): Boolean {
        return try {
            Timber.v("[OLM] Sending 'I've pushed pre-keys' message to my node")
            val item = PayloadItem("1", KeysPushedExtension())
            leafNode.send(item)
            true
        } catch (e: Exception) {
            Timber.e("[OLM] error sending event to node: $e")
            false
        }
    }

    fun subscribeToPubSubNode(id: String, connection: XMPPConnection): Boolean {
        // For example "bob@example" becomes "bob_at_example", giving the node id
        // "bob_at_example@<xmpp host>".
        val jid = id.replaceFirst("@", "_at_")

        val node = getNodeForId(jid+"@"+AppConfig.getXmppHost(), connection)

        node?.let {
            // Clearing old subscriptions and the earlier listener first means a repeated call
            // leaves one listener, so one push raises one event.
            removeNodeSubscriptions(it)
            nodeListeners.remove(jid)?.let { old -> it.removeItemEventListener(old) }
            val listener = ItemEventListener<Item> { items ->
                if (PrefsHelper.getBoolean2("velvator_enabled", false)) {
                    Timber.i("Ignoring keys_pushed event as velvator is enabled")
                    return@ItemEventListener
                }

                for (item in items.items) {
                    Timber.v("Received KEYS_PUSHED: Publish item received: " + (item as Item).toXML())
                }
                var dispatchEventFlag = true

                // Delayed items are acted on only if isAwaitingOtkExpired accepts their publish
                // time for this JID; items that are not delayed are always acted on.
                if (items.isDelayed) {
                    val fmtJid = jid.replaceFirst("_at_", "@")
                    dispatchEventFlag = PrefsHelper.isAwaitingOtkExpired(
                        fmtJid,
                        items.publishedDate.time
                    )
                    if (dispatchEventFlag) {
                        Timber.v("This event was after our last attempt so trying to send again")
                    }
                }

                if (dispatchEventFlag) {
                    Timber.v(
                        "Trying to get OTK for jid (" + jid.replaceFirst(
                            "_at_",
                            "@"
                        ) + ") again even though message is delayed"
                    )

                    Timber.v("Got new preKeysPushed event from: %s", items.nodeId)
                    // The subscription is dropped after the first accepted event, so later pushes
                    // arrive only after subscribing again; the listener stays registered.
                    removeNodeSubscriptions(it)

                    PrefsHelper.removeAwaitingOtkJid(jid.replaceFirst("_at_", "@"))

                    // Uses the same node-style JID as the event below, not the "@" form passed to
                    // removeAwaitingOtkJid.
                    messageRepository.resetUndelivered(jid+"@"+AppConfig.getXmppHost())

                    EventBus.getDefault()
                        .post(PreKeysPushedEvent(jid + "@" + AppConfig.getXmppHost()))
                }
            }
            nodeListeners[jid] = listener
            it.addItemEventListener(listener)

            var result: Boolean
            // If subscribing fails, the listener just added is detached again, so nodeListeners
            // and the node stay in step.
            result = try {
                it.subscribe(com.fenvotor.saltim.SaltIMApplication.AppHelper.getXmppJid())
                true
            } catch (e: Exception) {
                Timber.e("Error subscribing to node: $e")
                nodeListeners.remove(jid)?.let { l -> it.removeItemEventListener(l) }
                false
            }
            return result
        }
        // Reached when the node could not be fetched.
        return false
    }

    /**
     * The listener is detached only after the unsubscribe succeeds; on failure it stays registered
     * and false is returned.
     */
    fun unsubscribeToPubSubNode(id: String, connection: XMPPConnection): Boolean {
        val jid = id.replaceFirst("@", "_at_")

        val node = getNodeForId(jid+"@"+AppConfig.getXmppHost(), connection)

        node?.let {

            var result: Boolean
            result = try {
                it.unsubscribe(com.fenvotor.saltim.SaltIMApplication.AppHelper.getXmppJid())
                nodeListeners.remove(jid)?.let { l -> it.removeItemEventListener(l) }
                true
            } catch (e: Exception) {
                Timber.e("Error un-subscribing to node: $e")
                false
            }
            return result
        }
        return false
    }

    /**
     * This device's own node is addressed by its own XMPP JID; a failure is only logged.
     */
    fun deleteMyPubSubNode(connection: XMPPConnection) {
        val pubSubManager = PubSubManager.getInstance(connection)
        try {
            pubSubManager.deleteNode(com.fenvotor.saltim.SaltIMApplication.AppHelper.getXmppJid())
        } catch (e: Exception) {
            Timber.e("Error while deleting my node: $e")
        }
    }

    /**
     * Any failure, including a node that is not a LeafNode and so fails the cast, yields null.
     */
    fun getNodeForId(id: String, connection: XMPPConnection): LeafNode? {
        val pubSubManager = PubSubManager.getInstance(connection)
        return try {
            pubSubManager.getNode(id) as LeafNode
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only subscriptions held by this device's JID are removed, each by its subscription id; the
     * first exception stops the loop and is only logged.
     */
    private fun removeNodeSubscriptions(node: LeafNode) {
        try {
            val subscriptions: List<Subscription> = node.subscriptions
            Timber.v("Subscriptions: $subscriptions")
            for (subscription in subscriptions) {
                if (subscription.jid == com.fenvotor.saltim.SaltIMApplication.AppHelper.getXmppJid()) {
                    Timber.v("Removing subscription")
                    node.unsubscribe(
                        com.fenvotor.saltim.SaltIMApplication.AppHelper.getXmppJid(),
                        subscription.id
                    )

                }
            }
        } catch (e: Exception) {
            Timber.e("Error unsubscribing to node: $e")
        }
    }

    companion object {
        val PREKEY_THRESHOLD = 50
    }

}
