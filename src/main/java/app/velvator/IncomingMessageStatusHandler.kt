/*
 * Applies read and delivery receipts from incoming stanzas to stored messages, marking them read
 * or delivered and posting bus events so the UI refreshes. A read extension takes precedence: when
 * one is present it is handled and the method returns, so a delivery receipt in the same stanza is
 * ignored. Each kind has two paths, chosen by the sync preference. With sync on, the work runs
 * directly on the calling thread. With sync off, lookups and updates run in coroutines launched on
 * appIOScope.
 */
package app.velvator

import app.burn.MessageBurner
import app.calls.BroadcastRepository
import app.adapters.ChatMessageAdapter
import app.adapters.MessageRepositoryAdapter
import app.events.BroadcastEvents
import app.events.EventBusService
import app.messages.MessageRepository
import app.device.PreferenceService
import app.receipts.ReceiptHolder
import app.scope.AppIOScope
import app.xmpp.getDelayInformation
import app.xmpp.getMetaExtension
import app.xmpp.getSenderJid
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.Receipt
import com.fenvotor.saltim.receivers.BurnDelayReceiver
import chat.ext.ReadExtension
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import timber.log.Timber

/**
 * Handles the read receipts and delivery receipts carried by incoming messages.
 */

class IncomingMessageStatusHandler(
        private val eventBusService: EventBusService,
        private val messageRepository: ChatMessageAdapter,
        private val correlationStore: MessageRepositoryAdapter,
        private val messageStore: MessageRepository,
        private val broadcastRepository: BroadcastRepository,
        private val storeDeliveryReceiptUseCase: ReceiptHolder,
        private val appIOScope: AppIOScope,
        private val preferenceService: PreferenceService,
        burnService: MessageBurner) {

    /**
     * Fair lock, so waiting threads acquire it roughly in the order they asked. It serialises the
     * non-sync read-receipt work below.
     */
    private val receiptLock = ReentrantLock(true)

    fun handleIncomingMessage(stanza: Message) {
        // The read extension is looked up first, and the method returns after handling it, so a
        // stanza carrying both extensions is treated only as a read receipt.
        val read = stanza.getExtension("read", "urn:xmpp:saltim:read") as ReadExtension?
        val deliveredExt = stanza.getExtension("received", "urn:xmpp:receipts") as DeliveryReceipt?

        // Read messages can be 1-1 or broadcast messages coming from another system instance.
        if (read != null) {

            // Only this sync path handles the broadcast type; the non-sync path below treats every
            // read id as a one-to-one message.
            if (preferenceService.isSyncEnabled()) {
                val deliveryTime = stanza.getDelayInformation()
                val isBroadcast = read.type == "broadcast"
                var stamp = deliveryTime?.stamp
                // A delayed stanza keeps the time from its delay stamp. For example, a receipt
                // stamped 09:00 but received at 09:30 marks the message read at 09:00. Without a
                // delay element, the arrival time is used.
                stamp = stamp ?: Date()

                val id = read.id

                // For broadcasts nothing is marked read here. A BroadcastMessageEvent is posted
                // only if a broadcast with this packet id is stored locally.
                if (isBroadcast) {
                    // If we receive cross instance broadcast mark as read then display the broadcast.
                    broadcastRepository.findByPacketId(id)?.let {
                        eventBusService.post(BroadcastEvents.BroadcastMessageEvent(it))
                    }
                } else {
                    val peerJid = stanza.getSenderJid()
                    // Looks the message up by the receipt id together with the sender's JID.
                    var owner = messageStore.findByPacketAndRelated(id, peerJid)
                    if (owner != null) {
                        messageStore.markReadAt(owner, stamp)
                        if (owner.burn_time != null) {
                            // A message with a burn_time is handed to BurnDelayReceiver for
                            // burning as soon as it has been marked read.
                            BurnDelayReceiver.scheduleBurn(SaltIMApplication.AppHelper.getInstance().applicationContext, owner)
                        }
                        // Fire message sent event, UI should refresh
                        eventBusService.post(BroadcastEvents.MessageSentEvent(id, stamp.time))
                    } else {
                        // When there is no direct match, every message the adapter relates to this
                        // id is marked read. Each event carries that message's own packet_id
                        // rather than the receipt id.
                        for (m in messageRepository.getRelatedMessages(id)) {
                            messageStore.markReadAt(m, stamp)
                            eventBusService.post(BroadcastEvents.MessageSentEvent(m.packet_id, stamp.time))
                        }
                    }
                }
            } else {
                val deliveryTime = stanza.getDelayInformation()
                try {
                    // The caller takes the lock before launching. When the coroutine runs on
                    // another thread, its own lock() waits until the caller has slept 500 ms and
                    // released the lock in the finally. Each read receipt therefore blocks the
                    // calling thread for at least half a second, and the launched updates run one
                    // at a time.
                    receiptLock.lock()
                    appIOScope.launch {
                        receiptLock.lock()
                        try {
                            // Check related messages if we cannot find one, to detect the owner.
                            val stamp = deliveryTime?.stamp ?: Date()
                            var owner = messageStore.findByPacketAndRelated(read.id, stanza.getSenderJid())
                            val correlationId = read.id
                            // Fallback when the packet-id lookup fails: the receipt id is treated
                            // as a correlation id, and the first stored message with that
                            // Correlation_id from the same sender is used. Further matches are not
                            // marked.
                            if (owner == null) {
                                val senderJid = stanza.getSenderJid()
                                owner = correlationStore.messageStore.messageDao.queryBuilder()
                                        .where(MessageDao.Properties.Correlation_id.eq(correlationId))
                                        .where(MessageDao.Properties.Related_jid.eq(senderJid))
                                        .list()
                                        .firstOrNull()
                            }
                            // If we found a local message that matches then mark as read.
                            owner?.let {
                                messageStore.markReadAt(it, stamp)
                                if (it.burn_time != null) {
                                    BurnDelayReceiver.scheduleBurn(SaltIMApplication.AppHelper.getInstance().applicationContext, it)
                                }
                                // Fire message sent event, UI should refresh
                                eventBusService.post(BroadcastEvents.MessageSentEvent(correlationId, stamp.time))
                            }
                        } finally {
                            // Released in finally, so a failing lookup or update does not leave
                            // the lock held for later receipts.
                            receiptLock.unlock()
                        }
                    }
                } finally {
                    Thread.sleep(500)
                    receiptLock.unlock()
                }
            }
            return
        }

        // We need to check for a delivered receipt.
        if (deliveredExt != null) {
            // Sync path: the receipt resolves to the message with this packet id, or to every
            // message sharing the stanza's correlation id, and those messages are updated in
            // place.
            if (preferenceService.isSyncEnabled()) {
                val deliveryTime = stanza.getDelayInformation()
                var stamp = deliveryTime?.stamp
                stamp = stamp ?: Date()

                val packetId = deliveredExt.id
                Timber.i("Checking for message with packet id: $packetId")
                var messageWithPacketId = messageStore.findByPacketAndRelated(deliveredExt.id, stanza.getSenderJid())

                // Check for metadata, if we have a correlation id we also look up the correlated messages.
                var senderCorrelatedMessages: List<Message2>? = null
                // The correlation id comes from the stanza's meta extension, not from the receipt.
                // Without that extension, only the packet-id match is tried.
                val correlationId = stanza.getMetaExtension()?.correlationId
                if (correlationId != null) {
                    val senderJid = stanza.getSenderJid()
                    senderCorrelatedMessages = messageStore.messageDao.queryBuilder()
                            .where(MessageDao.Properties.Correlation_id.eq(correlationId))
                            .where(MessageDao.Properties.Related_jid.eq(senderJid))
                            .list()
                }
                // Neither lookup matched, so the receipt is persisted through insertOrReplace as a
                // Receipt holding the packet id and the stamp, and handling ends.
                if (messageWithPacketId == null && senderCorrelatedMessages.isNullOrEmpty()) {
                    val packetId = deliveredExt.id
                    // Did not have a message to update, the receipt might have been inbound then?
                    val receiptDataSource = storeDeliveryReceiptUseCase.receiptRepository.receiptDataSource
                    Timber.i("Storing delivery receipt. MessageId: $packetId delivered: $stamp")
                    val receipt = Receipt()
                    receipt.messageId = packetId
                    receipt.delivered = stamp
                    receiptDataSource.receiptDao.insertOrReplace(receipt)
                    return
                }

                // Only update if the message was not edited in a later send and delivered event.
                if (messageWithPacketId != null && !messageWithPacketId.edited) {
                    messageStore.markDelivered(messageWithPacketId, stamp)
                    // Notify that the message's delivered state was updated.
                    eventBusService.post(BroadcastEvents.MessageUpdatedEvent(messageWithPacketId))
                } else if (!senderCorrelatedMessages.isNullOrEmpty()) {
                    // An edited packet-id match is skipped and falls through to this branch. For
                    // example, an edited message plus two correlated messages leaves the edited
                    // one unchanged and marks both correlated ones delivered.
                    Timber.i("Found ${senderCorrelatedMessages.size} for correlation id: ${deliveredExt.id}")
                    for (m in senderCorrelatedMessages) {
                        messageStore.markDelivered(m, stamp)
                        // Notify that the message's delivered state was updated.
                        eventBusService.post(BroadcastEvents.MessageUpdatedEvent(m))
                    }
                }
            } else {
                // Non-sync path: only the packet-id match is checked, inside a coroutine. There is
                // no correlation lookup, and nothing is stored when no message matches.
                val deliveryTime = stanza.getDelayInformation()
                val stamp = deliveryTime?.stamp ?: Date()
                try {
                    // The lock is held only while the coroutine is being launched; the launched
                    // block does not take it.
                    receiptLock.lock()
                    appIOScope.launch {
                        val packetId = deliveredExt.id
                        Timber.i("Checking for message with packet id: $packetId")
                        val messageWithPacketId = messageStore.findByPacketAndRelated(deliveredExt.id, stanza.getSenderJid())

                        // Only update if the message was not edited in a later send and delivered event.
                        if (messageWithPacketId != null && !messageWithPacketId.edited) {
                            messageStore.markDelivered(messageWithPacketId, stamp)
                            // Notify that the message's delivered state was updated.
                            eventBusService.post(BroadcastEvents.MessageUpdatedEvent(messageWithPacketId))
                        }
                    }
                } finally {
                    receiptLock.unlock()
                }
            }
        }
    }
}
