/*
 * Filters incoming XMPP messages and routes each one that has an empty body or a listed protocol
 * extension to the handler for its kind. accept decides which stanzas reach processStanza.
 * processStanza posts a delay event, reports the stanza id as delivered, screens any addresses
 * extension, then runs the first matching dispatch branch: message status, group update, chat
 * event, burn, generic event, cancel, call log or encrypted chat. For chat messages it chooses
 * between plain processing, an existing Olm session and a newly created inbound session. Plain and
 * gaction work runs as coroutines on velvatorHandler.appIOScope; everything else runs on the
 * calling thread.
 */
package app.velvator

import android.util.Pair
import app.chat.JidHolder
import chat.ext.AddressesExtension
import chat.ext.CallLogUpdateElement
import chat.ext.CancelExtension
import chat.ext.ConversationType
import app.events.BroadcastEvents
import app.events.CallLogUpdatedEvent
import app.olm.OlmMessageUtils
import app.device.PreferenceService
import app.xmpp.MessageExtensions
import app.xmpp.groupupdate.GroupCallNotifier as CallLogHandler
import app.xmpp.groupupdate.GroupMessageBuilder as CancelHandler
import app.xmpp.groupupdate.GroupRecipientLookup as DeliveryHandler
import app.xmpp.groupupdate.JidResolver as EventHandler
import app.xmpp.groupupdate.IncomingGroupUpdateHandler
import app.xmpp.groupupdate.GroupUpdateHandler as UnknownRecipientHandler
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.DeliveryNotifierService
import com.fenvotor.saltim.db.BroadcastMessageDao
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import timber.log.Timber

class IncomingStanzaProcessor(
        private val deliveryNotifierService: DeliveryNotifierService,
        private val incomingMessageStatusHandler: IncomingMessageStatusHandler,
        private val velvatorHandler: IncomingMessageHandler,
        private val receiptHandler: IncomingGroupUpdateHandler,
        private val deliveryHandler: DeliveryHandler,
        private val unknownRecipientHandler: UnknownRecipientHandler,
        preferenceService: PreferenceService,
        private val eventHandler: EventHandler,
        private val cancelHandler: CancelHandler,
        private val callLogHandler: CallLogHandler
) : StanzaListener, StanzaFilter {
    //for use with smack; determines which stanzas this processor will handle
    override fun accept(stanza: Stanza?): Boolean {
        // Presence, IQ and other non-message stanzas are never handled here, and processStanza
        // depends on this when it casts to Message.
        if (stanza !is Message) return false

        // A message with a body is only handled here if it is a call log update, a cancel or a
        // multicast message with addresses. All other body-carrying messages are left to other
        // listeners.
        if (!MessageExtensions.isEmptyBody(stanza) && !stanza.hasExtension("calllogupdate", "urn:xmpp:saltim:calllogupdate") && !stanza.hasExtension("cancel", "urn:xmpp:saltim:cancel") && !MessageExtensions.hasAddressesExtension(stanza)) {
            return false
        }

        // Error messages are refused even when they have an empty body or a listed extension.
        if (stanza.type == Message.Type.error) {
            return false
        }


        // Once the checks above pass, a stanza with a body always carries cancel, calllogupdate or
        // addresses, and all three are listed here. So in effect this accepts every non-error
        // message that has an empty body or one of those three extensions.
        return MessageExtensions.isEmptyBody(stanza) || MessageExtensions.hasReceivedReceipt(stanza) || MessageExtensions.hasReadExtension(stanza) ||
                MessageExtensions.hasGActionExtension(stanza) || MessageExtensions.hasBurnExtension(stanza)
                || MessageExtensions.hasChatEventExtension(stanza) || stanza.hasExtension("urn:xmpp:saltim:event")
                || stanza.hasExtension("cancel", "urn:xmpp:saltim:cancel") || stanza.hasExtension("calllogupdate", "urn:xmpp:saltim:calllogupdate") ||
                MessageExtensions.hasMpopExtension(stanza) || MessageExtensions.hasAddressesExtension(stanza)
    }

    /**
     * The unchecked cast below throws ClassCastException for a non-Message, so this relies on
     * receiving only stanzas that accept lets through. The steps run in order: delay notice,
     * delivery notice, gaction shortcut, address screening, then one dispatch branch.
     */
    override fun processStanza(packet: Stanza) {

        //notify subscribers when the message carries a delay element
        val message = packet as Message
        // The delay event is posted in addition to normal handling, so processing continues below.
        if (message.hasExtension("delay", "urn:xmpp:delay"))
            EventBus.getDefault().post(BroadcastEvents.DelayEvent())

        // Every stanza with an id is reported as delivered before any handler decides whether the
        // stanza can be used.
        if (packet.stanzaId != null) {
            val packetId = packet.stanzaId
            deliveryNotifierService.notifyMessageDelivered(packetId)
        }

        // Gaction messages are launched for plain processing and the method returns at once. They
        // skip the address checks and the dispatch below, and the coroutine may still be running
        // when processStanza returns.
        if (MessageExtensions.hasGActionExtension(message)) {
            velvatorHandler.appIOScope.launch { velvatorHandler.processPlainMessage(message) }
            return
        }

        //process incoming address information, if present
        val addressExtension: AddressesExtension? = message.getExtension("addresses", "http://jabber.org/protocol/address")
        // This screening applies to every later branch. A receipt, event or cancel that carries an
        // addresses extension with no entries, or one where findOwnAddress returns null, is
        // dropped here before dispatch.
        if (addressExtension != null) {
            //if there are no address elements; terminate immediately
            if (addressExtension.addresses.size <= 0) {
                Timber.e("No addresses contained in velvator extension. Cannot continue parsing")
                return
            }

            //if there are no address elements destined for us; terminate immediately
            val oa = addressExtension.findOwnAddress()

            if (oa == null) {
                Timber.e("No address stanza found that was intended for me. Cannot continue parsing")
                return
            }
        }

        when {
            // Only the first matching branch runs, so the order decides precedence. For example, a
            // receipt that also carries addresses goes to incomingMessageStatusHandler, not to the
            // chat message branch at the end.
            MessageExtensions.hasReceivedReceipt(message) -> incomingMessageStatusHandler.handleIncomingMessage(message)
            MessageExtensions.hasReadExtension(message) -> incomingMessageStatusHandler.handleIncomingMessage(message)
            MessageExtensions.hasGActionExtension(message) -> receiptHandler.process(message)
            MessageExtensions.hasChatEventExtension(message) -> deliveryHandler.handle(message)
            // Elvis binds tighter than <=, so this reads (burnTime ?: -1) <= 0. A burn extension
            // with a null or non-positive burnTime goes to unknownRecipientHandler; burnTime 30,
            // for example, fails here and falls through to the later branches.
            MessageExtensions.hasBurnExtension(message) && MessageExtensions.getBurnExtension(message)?.burnTime ?: -1 <= 0 -> unknownRecipientHandler.handle(message)
            packet.hasExtension("urn:xmpp:saltim:event") -> eventHandler.handle(packet)
            packet.hasExtension("cancel", "urn:xmpp:saltim:cancel") -> {
                val cancelExtension: CancelExtension? = message.getExtension("cancel", "urn:xmpp:saltim:cancel")
                if (cancelExtension == null) {
                    Timber.w("Cancel extension null. Cannot continue.")
                } else {
                    // type selects the check below, and id is compared with a broadcast packet id
                    // or a conference call id. A type that matches neither constant is ignored
                    // without logging.
                    val type = cancelExtension.type
                    val id = cancelExtension.id
                    if (type == ConversationType.BROADCAST.type) {
                        Timber.i("Cancel is of type %s.", ConversationType.BROADCAST.type)
                        // greenDAO's unique() returns null when no broadcast message has this
                        // packet id, so the posted event may carry null.
                        val broadcastMessage = cancelHandler.daoSession.broadcastMessageDao.queryBuilder()
                                .where(BroadcastMessageDao.Properties.PacketId.eq(id))
                                .unique()
                        EventBus.getDefault().post(BroadcastEvents.BroadcastCancelledEvent(broadcastMessage))
                    }
                    if (type == ConversationType.CONFERENCE_CALL.type) {
                        Timber.i("Cancel is of type %s.", ConversationType.CONFERENCE_CALL.type)
                        val room = SaltIMApplication.AppHelper.getInstance().getConferenceManager()
                                ?.activeConference?.chat?.room?.toString()
                        // the conference call id is the local part of the room address
                        val currentCallId = if (room == null) {
                            null
                        } else if (!room.contains("@")) {
                            room
                        } else {
                            room.split("@")[0]
                        }
                        // Only the notification for the active conference is cancelled; a cancel
                        // for any other call id is logged and ignored.
                        if (currentCallId == id) {
                            Timber.i("Conference call id of " + id + " matches current incoming conference call. Cancelling notification")
                            NotificationHelper.cancelIncomingConferenceCallNotification(SaltIMApplication.AppHelper.getInstance().applicationContext)
                        } else {
                            Timber.i("Conference call id of " + id + " DOES NOT match current incoming conference call. Not cancelling notification")
                        }
                    }
                }
            }
            packet.hasExtension("calllogupdate", "urn:xmpp:saltim:calllogupdate") -> {
                val callLogUpdate: CallLogUpdateElement? = message.getExtension("calllogupdate", "urn:xmpp:saltim:calllogupdate")
                if (callLogUpdate == null) {
                    Timber.w("Call log update extension null. Cannot continue.")
                } else {
                    // Both times are converted to epoch milliseconds through .time when recorded.
                    val endTime = callLogUpdate.endTime
                    val startTime = callLogUpdate.startTime
                    if (callLogUpdate.conference) {
                        // LinkedHashSet keeps the order in which participants are added and drops
                        // repeated name and jid pairs. Listed jids with no stored contact are left
                        // out.
                        val participants = LinkedHashSet<Pair<String, String>>()
                        val contactRepository = callLogHandler.contactRepository
                        val participantJids = callLogUpdate.participants
                        if (participantJids != null) {
                            for (jid in participantJids) {
                                val contact = contactRepository.findContactByJid(jid)
                                if (contact != null) {
                                    participants.add(Pair(contact.name, contact.jid))
                                }
                            }
                        }
                        // The local user is always appended last, whether or not the update lists
                        // them.
                        participants.add(Pair(JidHolder.getDisplayName(), JidHolder.getMyJid()))
                        // initiator is null when ownerJid matches no stored contact; the boolean
                        // callLogUpdate.initiator is passed separately.
                        val initiator = contactRepository.findContactByJid(callLogUpdate.ownerJid)
                        callLogHandler.callLogService.recordConferenceCall(startTime.time, endTime.time, initiator,
                                callLogUpdate.callId, participants, callLogUpdate.invitedUsers, callLogUpdate.initiator)
                    } else {
                        // One-to-one calls build no participant set and pass the negated initiator
                        // flag together with a fixed false.
                        callLogHandler.callLogService.recordCall(callLogUpdate.callId, callLogUpdate.jid,
                                !callLogUpdate.initiator, false, startTime.time, endTime.time)
                    }
                    // Posted after either the conference or the one-to-one record, and not posted
                    // when the extension is null.
                    EventBus.getDefault().post(CallLogUpdatedEvent())
                }
            }
            else -> {
                Timber.i("Received Stanza: " + message)
                Timber.i("Sam - process incoming velvator message handler")
                // A message that reaches this branch without an addresses extension is dropped
                // without any log.
                val addresses: AddressesExtension? = message.getExtension("addresses", "http://jabber.org/protocol/address")
                if (addresses != null) {
                    val ownAddress = addresses.findOwnAddress()
                    if (ownAddress == null) {
                        Timber.e("Stanza contains no address extension but is being processed as a chat message. Cannot continue")
                    } else if (OlmMessageUtils.isPlainPayload(ownAddress.key)) {
                        velvatorHandler.appIOScope.launch { velvatorHandler.processPlainMessage(message) }
                    } else {
                        val senderJid = MessageExtensions.getSenderJid(message)
                        val olmService = velvatorHandler.olmService
                        val hasSession = olmService.hasSession(senderJid)
                        val accountRepository = velvatorHandler.olmAccountRepository
                        // With no stored session for the sender, the message is treated as the
                        // opening message of a new inbound session.
                        if (!hasSession) {
                            Timber.i("We don't have a session for: " + MessageExtensions.getSenderJid(message) + ". Creating a new one")
                            val olmMessage = OlmMessage()
                            olmMessage.mCipherText = ownAddress.key
                            // The bytes from extractPayload are decoded as UTF-8 to form the
                            // ciphertext; if it returns null, null is passed to
                            // initInboundSession.
                            val unwrapped = OlmMessageUtils.extractPayload(olmMessage)
                            olmMessage.mCipherText = if (unwrapped != null) String(unwrapped, Charsets.UTF_8) else null
                            // Type 0 is the Olm SDK's pre-key message type.
                            olmMessage.mType = 0L
                            val session = OlmSession()
                            // The try covers both session creation and handlePreKeyMessage. A
                            // failure in either sends a session error with this session's
                            // identifier to the sender and releases the native session.
                            try {
                                session.initInboundSession(accountRepository.getMyAccount(), olmMessage.mCipherText)
                                velvatorHandler.handlePreKeyMessage(message, ownAddress, session)
                            } catch (e: Exception) {
                                velvatorHandler.sendSessionError(MessageExtensions.getSenderJid(message), session.sessionIdentifier())
                                session.releaseSession()
                            }
                        } else {
                            Timber.i("We have a session for: " + MessageExtensions.getSenderJid(message))
                            // The key is classified on its UTF-8 bytes. Only MSG_PREKEY_DATA
                            // counts as pre-key; any other result is handled as a normal message
                            // on the existing session.
                            val isPreKey = OlmMessageUtils.classify(ownAddress.key.toByteArray(Charsets.UTF_8)) ==
                                    OlmMessageUtils.MessageType.MSG_PREKEY_DATA
                            if (!isPreKey) {
                                Timber.i("Received a velvator message of type: MESSAGE from " + MessageExtensions.getSenderJid(message))
                                velvatorHandler.handleVelvatorMessage(message, addresses, false)
                            } else {
                                Timber.i("Received a velvator message of type: PRE_KEY from " + MessageExtensions.getSenderJid(message))
                                val olmSession = olmService.getOlmSession(MessageExtensions.getSenderJid(message))
                                // The == false test takes this branch only when a stored session
                                // exists and reports no match. A null session gives null, which is
                                // not false, so that case goes to handleVelvatorMessage with true.
                                if (olmSession?.matchesInboundSession(OlmMessageUtils.stripHeader(ownAddress.key.toByteArray(Charsets.UTF_8))?.let { String(it, Charsets.UTF_8) }) == false) {
                                    Timber.i("Incoming message does not match our session for this user. Deleting session record")
                                    // The stored record is deleted before the new session is
                                    // built; deletion is skipped when loadByJid finds no record.
                                    val sessionRepository = velvatorHandler.olmSessionRepository
                                    val record = sessionRepository.loadByJid(MessageExtensions.getSenderJid(message))
                                    if (record != null) {
                                        sessionRepository.delete(record)
                                    }
                                    Timber.i("Creating new session for user: " + MessageExtensions.getSenderJid(message))
                                    val myAccount = accountRepository.getMyAccount()
                                    // Unlike the no-session path, nothing here catches exceptions,
                                    // so an exception from initInboundSession or
                                    // handlePreKeyMessage propagates out of processStanza.
                                    val session = OlmSession()
                                    val unwrappedBytes = OlmMessageUtils.stripHeader(ownAddress.key.toByteArray(Charsets.UTF_8))
                                    session.initInboundSession(myAccount, if (unwrappedBytes != null) String(unwrappedBytes, Charsets.UTF_8) else null)
                                    velvatorHandler.handlePreKeyMessage(message, ownAddress, session)
                                } else {
                                    // A pre-key message that matches the existing session is
                                    // handled on it, with true passed instead of false.
                                    velvatorHandler.handleVelvatorMessage(message, addresses, true)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
