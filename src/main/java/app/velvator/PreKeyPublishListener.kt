/*
 * Reacts to a pubsub item-publish event for one pending message. When olmPubSubService decides a
 * resend is due, it drops the node subscriptions and clears the awaiting-OTK state for the local
 * JID. It then resets undelivered messages from the masked address and resends the stored message
 * to the single peer jid, but only if a session with that peer already exists.
 */
package app.velvator

import app.profile.AppConfig
import com.fenvotor.saltim.db.Message2
import org.jivesoftware.smackx.pubsub.Item
import org.jivesoftware.smackx.pubsub.ItemPublishEvent
import org.jivesoftware.smackx.pubsub.LeafNode
import timber.log.Timber
import com.google.common.collect.Lists.newArrayList

/**
 * Created per pending velvator message. When the peer publishes pre-keys, it may resend that message
 * to the peer.
 */
class PreKeyPublishListener(
        private val jid: String,
        private val localJid: String,
        private val velvaTorHandler: OutgoingVelvatorHandler,
        private val message: Message2,
        private val nodeName: String) : (ItemPublishEvent<Item>, LeafNode) -> Unit {

    override fun invoke(items: ItemPublishEvent<Item>, node: LeafNode) {
        Timber.i("received pre-key published event from: $jid")

        // Masks only the first "@". For example, "user@example" becomes "user_at_example", and
        // shouldResend receives this masked form.
        val masked = localJid.replaceFirst("@", "_at_")

        with(velvaTorHandler.olmPubSubService) {

            if (shouldResend(items, masked)) {
                removeNodeSubscriptions(node)

                val unMasked = masked.replaceFirst("_at_", "@")
                removeAwaitingOtkJid(unMasked)

                // Rebuilds a full address from the masked local part and the configured XMPP host,
                // for example "user_at_example@<host>".
                val from = "$masked@${AppConfig.getXmppHost()}"
                velvaTorHandler.messageRepository.resetUndelivered(from)

                // We can resend now if the session exists.
                with (velvaTorHandler.mailerService) {
                    // Without a session nothing is resent, even though the node subscriptions have
                    // already been removed above.
                    if (olmService.hasSession(jid)) {
                        val sendTo = newArrayList(jid)
                        velvaTorHandler.sendVelvatorMessage(message, nodeName, sendTo)
                    }
                }
            }
        }
    }
}
