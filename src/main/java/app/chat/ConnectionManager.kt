/*
 * Builds and owns one Smack XMPP TCP connection from the host and service name in default shared
 * preferences, then attaches stream-management acknowledgements, delivery receipts, lifecycle
 * events, roster and service discovery to it. Sent state is recorded in two places: ackListener
 * marks stored messages and broadcasts sent when the server acknowledges a stanza, and
 * receiptListener reacts to delivery receipts. On each authentication the connection listener
 * registers the injected stanza handlers, replays pending broadcast burns and receipts, and starts
 * recovery of unsent stanzas while the shared connectionBusy flag is true. sendStanza writes each
 * outgoing stanza to the unsent store before sending it, so it can be resent later. EventBus
 * subscribers drive presence and pre-key pub-sub work, and the companion registers parsers once
 * and schedules connect-then-availability work.
 */
package app.chat

import android.accounts.AccountManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import com.fenvotor.saltim.receivers.ConnectionReceiver
import com.fenvotor.saltim.roster.listener.XmppRosterListener
import com.fenvotor.saltim.workers.AvailabilityWorker
import com.fenvotor.saltim.workers.XMPPConnectWorker

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.UUID
import java.util.concurrent.BlockingQueue

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import chat.ext.AddressesExtension
import chat.ext.AddressesProvider
import chat.ext.BurnExtension
import chat.ext.BurnTimeExtension
import chat.ext.CallLogUpdateElement
import chat.ext.CancelExtension
import chat.ext.CapAlertElement
import chat.ext.ComposedExtension
import chat.ext.EventExtension
import chat.ext.ForwardedExtension
import chat.ext.GroupChatEventExtension
import chat.ext.GroupChatExtension
import chat.ext.MessageSession
import chat.ext.MetaElement
import chat.ext.MpopExtension
import chat.ext.OlmSessionExtension
import chat.ext.ReadExtension
import chat.ext.RequestExtension
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider

import app.broadcast.BroadcastMessageService
import app.calls.signaling.CallManager2
import app.events.BroadcastEvents
import callevents.CallStateChangedEvent
import app.events.ConnectionEstablishedEvent
import events.ConnectionLostEvent
import app.events.ConnectionState
import app.events.GoBackgroundEvent
import app.events.GoLiveEvent
import app.events.DeletePubSubEvent
import app.events.DeletePreKeySubscriptionsEvent
import app.events.PreKeyFailedEvent
import app.events.PreKeysUploadedEvent
import app.groupchat.GroupChatNetworkUtils
import app.stanza.StanzaHandlers as PacketInterceptors
import app.account.AccountHelper
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jxmpp.jid.Jid
import org.jxmpp.jid.parts.Resourcepart
import app.messages.MessageRepository
import app.messaging.MpopService
import peerhandler.PeerHandlerService
import app.device.PreferenceService
import app.chat2.AppDataWiper
import app.chat2.PingAlarmManager
import app.xmpp.groupupdate.JidResolver as ServicesManager
import app.velvator.IncomingMessageListener
import app.velvator.VelvatorMessageHandlers
import app.velvator.IncomingStanzaProcessor as StanzaHandlers
import app.util3.JidUtils
import app.unsent.UnsentStanzaStore
import app.security.PinnedTrustManager
import app.jingle.JingleIqProvider
import net.ixrino.ConnectivityMonitor
import roster.RosterManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import kotlinx.coroutines.launch

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.util.ArrayBlockingQueueWithShutdown
import org.jivesoftware.smack.util.StringUtils
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener

import timber.log.Timber

/**
 * The Context is used for shared preferences, account and password lookup, network checks, roster
 * requests and toasts. All connection setup happens in init, so each new instance builds a fresh
 * connection and registers itself on the default EventBus if it is not already registered.
 */
class ConnectionManager(private val t: Context) {

    /**
     * Handler() with no argument binds to the Looper of the constructing thread, so the unsent
     * timer runs there and construction needs a thread that has a Looper.
     */
    val handler = Handler()
    /**
     * Resending runs in the velvator handlers' coroutine scope, not on the handler thread.
     * ResetConnectionFlagAction goes in the same slot where authenticated() passes a lambda that
     * clears connectionBusy.
     */
    private val unsentTimerTask = Runnable {
        unsentStanzaManager.coroutineScope.launch { unsentStanzaManager.resendUnsentStanzas(ResetConnectionFlagAction()) }
    }
    /** The unsent timer's resend, which the application also posts when it comes to the foreground. */
    val sendRunnable get() = unsentTimerTask
    private val rosterListener = XmppRosterListener()
    /**
     * Set once in init, but public and mutable. Most methods below dereference it with !!, so they
     * depend on init having completed.
     */
    @JvmField var connection: XMPPTCPConnection? = null
    /**
     * These dependencies are read from the Hilt singleton component in init rather than passed to
     * the constructor, so every instance shares the same singletons.
     */
    private val sessionListener: CallManager2
    private val callManager: PeerHandlerService
    private val connectionHolder: XmppConnectionService
    private val connectivityMonitor: ConnectivityMonitor
    private val rosterStanzaListener: StanzaHandlers
    private val messageSyncListener: IncomingMessageListener
    private val preferenceService: PreferenceService
    private val unsentStanzaManager: VelvatorMessageHandlers
    private val messageAddressHandler: MessageDeps
    private val messageSendHandler: MessageHandler
    private val stanzaSyncListener: MessageProcessor
    private val broadcastSender: BroadcastMessageService
    private val unsentStanzaStore: UnsentStanzaStore
    private val storageManager: MpopService
    private val messageStore: MessageRepository
    private val preKeyManager: OlmPreKeyManager

    /**
     * Smack's stream management calls this for each stanza the server acknowledges. The stanza is
     * first dropped from the unsent store so it will not be resent. Only chat messages that have a
     * body go on to be marked sent.
     */
    private val ackListener = StanzaListener { stanza ->
        val stanzaId = stanza.stanzaId
        // A stanza without an id cannot be matched in the unsent store or in the message tables,
        // so it is ignored.
        if (StringUtils.isNullOrEmpty(stanzaId)) return@StanzaListener

        unsentStanzaStore.removeStanza(stanzaId)

        // Selects the stanza to mark. Non-chat types, messages with no body, and a body equal to
        // the error marker all give null, which ends processing after the store removal.
        val message = when {
            stanza is Message && stanza.type == Message.Type.chat && !stanza.bodies.isEmpty() -> {
                when (stanza.body) {
                    "?OLM:E" -> {
                        Timber.v("Ignoring error message. We do not mark these as sent")
                        null
                    }
                    else -> stanza
                }
            }
            else -> null
        }

        if (message != null) {
            // A multicast stanza names its recipients in its addresses, with or without velvator
            if (preferenceService.isVelvatorEnabled() || message.hasExtension("addresses", "http://jabber.org/protocol/address")) {
                val addressHandler = messageAddressHandler
                val addressExtension = message.getExtension("addresses", "http://jabber.org/protocol/address") as AddressesExtension?
                val messageRepo = addressHandler.messageRepository

                // Mark the message as sent for each recipient in the "addresses" extension
                if (addressExtension != null) {
                    // Each address has its own row keyed by packet id and recipient jid. A message
                    // to three addresses updates up to three rows and posts one MessageSent for
                    // each row found; rows that are not found are skipped silently.
                    addressExtension.addresses.forEach { addressItem ->
                        val packetId = message.stanzaId
                        messageRepo.findByPacketAndRelated(packetId, addressItem.jid)?.let { msg ->
                            messageRepo.markSent(msg)
                            EventBus.getDefault().post(BroadcastEvents.MessageSent(msg))
                        }
                    }
                }

                // Now mark as sent for the recipient on the message element itself
                if (!message.hasExtension("alert", "http://www.incident.com/cap/1.0")) {
                    val packetId = message.stanzaId
                    // The full to address, resource included, is used as the related jid here. The
                    // SendNext request further down passes the recipient through
                    // JidUtils.stripResource instead.
                    val to = message.to.toString()
                    messageRepo.findByPacketAndRelated(packetId, to)?.let { msg ->
                        messageRepo.markSent(msg)
                        EventBus.getDefault().post(BroadcastEvents.MessageSent(msg))
                    }
                } else {
                    // This is a broadcast message. Mark it as sent
                    val packetId = message.stanzaId
                    val broadcastService = broadcastSender
                    broadcastService.findByPacketId(packetId)?.let { msg ->
                        msg.sentAt = Date()
                        msg.state = "sent"
                        DatabaseManager.getBroadcastMessageDao().update(msg)
                    }
                }
            } else {
                // This is the plain one-to-one path: mark the row for the addressed recipient,
                // then ask for the next queued message to that contact.
                val sendHandler = messageSendHandler
                val packetId = message.stanzaId
                Timber.i("Message sent successfully with id: %s", packetId)

                if (!message.hasExtension("alert", "http://www.incident.com/cap/1.0")) {
                    val to = message.to.toString()
                    val messageRepo2 = sendHandler.messageRepository
                    // A missing row is only logged. The stanza was already removed from the unsent
                    // store above, so it will not be resent.
                    val msg = messageRepo2.findByPacketAndRelated(packetId, to)
                    if (msg != null) {
                        messageRepo2.markSent(msg)
                        EventBus.getDefault().post(BroadcastEvents.MessageSent(msg))
                    } else {
                        Timber.i("Failed to mark message as send. Stanza id: %s", message.stanzaId)
                    }
                } else {
                    // Marks the broadcast the same way as the multicast branch, but queries the
                    // DAO directly. unique() yields null when no row has the packet id.
                    val dao = DatabaseManager.getBroadcastMessageDao()
                    dao.queryBuilder()
                        .where(BroadcastMessageDao.Properties.PacketId.eq(packetId))
                        .unique()?.let { msg ->
                            msg.sentAt = Date()
                            msg.state = "sent"
                            DatabaseManager.getBroadcastMessageDao().update(msg)
                        }
                }

                // Trigger sending the next queued message
                if (!connectionBusy) {
                    // While connectionBusy is true, no SendNext is posted and the message is only
                    // marked sent; recovery after authentication is still running.
                    Timber.v("Sending next message")
                    // SendNext carries the recipient passed through JidUtils.stripResource,
                    // together with the packet id of the acknowledged stanza.
                    EventBus.getDefault().post(BroadcastEvents.SendNext(JidUtils.stripResource(message.to.toString()), packetId))
                } else {
                    Timber.v(">>>>>>>>>> Connection manager is busy. Only marking message as sent.")
                }
            }
        }
    }

    /**
     * Runs for each incoming delivery receipt. Auto receipt mode is disabled in init, so this
     * listener only reacts to receipts and never answers receipt requests.
     */
    private val receiptListener = ReceiptReceivedListener { fromJid: Jid, toJid: Jid, receiptId: String, stanza: Stanza ->
        Timber.d("Received delivery receipt for %s", receiptId)
        Timber.v("MESSAGE DELIVERED from: " + stanza.from + " to: " + stanza.to + ", receiptId: " + stanza.stanzaId + ")")

        // The receipt extension's id names the original message, which is not the same as the id
        // of the receipt stanza logged above.
        if (stanza.hasExtension("received", "urn:xmpp:receipts")) {
            val extension = stanza.getExtension(
                "received",
                "urn:xmpp:receipts"
            ) as DeliveryReceipt

            // With MPOP enabled the copy delivered to one of this account's other devices is deleted from the local db
            val from = JidUtils.stripResource(stanza.from.toString())
            // When the sender is one of this account's MPOP jids, rows matching both the packet id
            // and that jid are removed with a single delete query instead of being updated.
            if (storageManager.isMPopEnabled() && storageManager.getMpopJids().contains(from)) {
                val packetId = extension.id
                messageStore
                    .messageDao
                    .queryBuilder()
                    .where(MessageDao.Properties.Packet_id.eq(packetId))
                    .where(MessageDao.Properties.Related_jid.eq(from))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities()
            } else {
                // Mark the message as sent if it has no sent time yet
                val messageRepo = messageStore
                // Only the first row with this packet id is looked at, and only if it has no
                // sent_time. A receipt for a message the server already acknowledged therefore
                // changes nothing. Otherwise the row is marked sent and its stanza is dropped from
                // the unsent store.
                messageRepo.findFirstByPacketId(extension.id)?.let { msg ->
                    if (msg.sent_time == null) {
                        Timber.v("Got a delivery receipt for a message with no sent time. Updating sent time and removing from unsent stanza")
                        messageRepo.markSent(msg)
                        unsentStanzaStore.removeStanza(extension.id)
                    }
                }
            }
        }
    }

    /**
     * Registered in init, so every connect and re-login runs these callbacks again. That includes
     * repeating the listener registrations and broadcast catch-up inside authenticated().
     */
    private val connectionListener: ConnectionListener = object : ConnectionListener {
        override fun authenticated(conn: XMPPConnection, resumed: Boolean) {
            Timber.v(">>>>>>>>>> Authenticated. UUID: $sessionId")
            connectionBusy = true // Reset once unsent stanzas have been recovered
            Timber.v(">>>>>>>>>> I'm Busy!")
            // If the calling Smack thread has no Looper, one is prepared, so code started below
            // that needs a Looper on this thread can run.
            if (Looper.myLooper() == null) {
                Looper.prepare()
            }

            // Clears the roster listener's pending callbacks, then requests a fresh roster sync.
            // Group chat and broadcast channel sync starts by executing GroupSyncTask.
            rosterListener.apply {
                removeCallbacks()
                Timber.v("Authenticated. Syncing roster")
                requestRosterSync()
                Timber.v("Authenticated. Syncing group chats and broadcast channels")
                GroupChatNetworkUtils.GroupSyncTask().execute()
            }

            EventBus.getDefault().post(ConnectionEstablishedEvent())

            // Register all the connection and stanza listeners
            (conn as XMPPTCPConnection?)?.let { c ->
                if (connectivityMonitor.connectivityManager.isActiveNetworkMetered) {
                    Timber.i("[CONNECTION-TYPE] Connected via mobile data / metered network")
                } else {
                    Timber.i("[CONNECTION-TYPE] Connected via wi-fi / unmetered network")
                }

                // Publishes this connection through the shared holder. connectionClosed() sets it
                // back to null.
                connectionHolder.connection = c
                c.addConnectionListener(sessionListener)

                // If the conference manager exists, its connection handler is added as a listener;
                // otherwise the manager is only bound here. In that case its authenticated() call
                // below is skipped with an error log if the manager is still absent.
                SaltIMApplication.getInstance().conferenceManager?.let { confManager ->
                    c.addConnectionListener(confManager.connectionHandler)
                } ?: SaltIMApplication.getInstance().bindConferenceManager()

                // Each handler is passed as both listener and filter, so each one decides which
                // stanzas it accepts.
                c.addSyncStanzaListener(rosterStanzaListener, rosterStanzaListener)
                c.addSyncStanzaListener(messageSyncListener, messageSyncListener)
                c.addSyncStanzaListener(stanzaSyncListener, stanzaSyncListener)
                c.addSyncStanzaListener(messageSendHandler, messageSendHandler)

                val broadcastRepository = stanzaSyncListener.chatMessageRepository

                // Broadcasts still in state to_burn have their burn sent again on every
                // authentication.
                val broadcastMessages = broadcastRepository
                    .broadcastDao
                    .queryBuilder()
                    .where(BroadcastMessageDao.Properties.State.eq("to_burn"))
                    .list() as List<BroadcastMessage>
                Timber.v("Found ${broadcastMessages.size} messages to send a burn for")
                for (b in broadcastMessages) {
                    GroupChatNetworkUtils.sendBurnBroadcast(b)
                }

                // Two passes over incoming broadcasts run here. Those with no read time and no
                // state are marked delivered; then those with a read time whose state is not read
                // are marked read. SQL's not-equal is never true for NULL, so a row with a read
                // time but no state is not picked by the second query.
                var unreadBroadcasts = broadcastRepository.broadcastDao
                    .queryBuilder()
                    .where(BroadcastMessageDao.Properties.Outgoing.eq(false))
                    .where(BroadcastMessageDao.Properties.ReadAt.isNull)
                    .where(BroadcastMessageDao.Properties.State.isNull)
                    .list() as List<BroadcastMessage>

                for (b in unreadBroadcasts) BroadcastHelper.markDelivered(b)

                unreadBroadcasts = broadcastRepository.broadcastDao
                    .queryBuilder()
                    .where(BroadcastMessageDao.Properties.Outgoing.eq(false))
                    .where(BroadcastMessageDao.Properties.ReadAt.isNotNull)
                    .where(BroadcastMessageDao.Properties.State.notEq("read"))
                    .list() as List<BroadcastMessage>

                for (b in unreadBroadcasts) BroadcastHelper.markRead(b)
                // The call manager is told about the connection only after the broadcast catch-up
                // above has run.
                sessionListener.connected(c)

                SaltIMApplication.getInstance().conferenceManager?.let { confManager ->
                    confManager.connectionHandler?.authenticated(c, false)
                } ?: Timber.e("App doesn't have conf manager yet. Can't call authenticated")
            }

            val prefService = preferenceService

            // The three broadcast resends are launched as separate coroutines, and this code does
            // not fix the order in which they run relative to each other.
            if (prefService.isBroadcastsEnabled()) {
                Timber.v("Authenticated. Sending unsent broadcasts and broadcas edits")
                val sender = broadcastSender
                sender.coroutineScope.launch { sender.sendUnsentBroadcasts() }
                sender.coroutineScope.launch { sender.sendUnsentBroadcastEdits() }
                sender.coroutineScope.launch { sender.sendUnsentBroadcastBurns() }
            }

            // In velvator mode connectionBusy is cleared either by onResent, which
            // resendUnsentStanzas receives, or directly when both the unsent table and the
            // undelivered sent messages are empty. Example: 0 unsent stanzas and 2 undelivered
            // messages start a resend, and busy stays true until onResent runs.
            if (prefService.isVelvatorEnabled()) {
                val resender = unsentStanzaManager
                val unsentCount = DatabaseManager.getUnsentStanzaDao().count()
                val queuedMessages = resender.messageRepository
                Timber.i("Unsent count: " + unsentCount + ". Queued count: " + queuedMessages.getUndeliveredSent().size)
                if (DatabaseManager.getUnsentStanzaDao().count() > 0L || queuedMessages.getUndeliveredSent().size > 0) {
                    val onResent = {
                        connectionBusy = false // Recovered stanza - reset
                    }
                    if (resender.messageRepository.getUndeliveredSent().size > 0 || DatabaseManager.getUnsentStanzaDao().count() > 0L) {
                        resender.coroutineScope.launch { resender.resendUnsentStanzas(onResent) }
                    }
                } else {
                    connectionBusy = false // No stanzas to recover - reset
                }
            } else {
                // Without velvator, this branch does not clear busy when there is work to recover;
                // the delayed unsentTimerTask takes over recovery.
                val unsentStanzaCount = DatabaseManager.getUnsentStanzaDao().count()

                with(messageStore) {
                    when {
                        unsentStanzaCount > 0 || getUndeliveredSent().size > 0 -> {
                            Timber.v("We've authenticated. Kicking off unsentStanza timer")
                            // Without velvator, recovery is left to the unsent timer after 10 s
                            // (10000 ms). A ResetTimer event pushes this delay back while the
                            // manager is busy.
                            handler.postDelayed(unsentTimerTask, 10000L)
                        }

                        else -> connectionBusy = false // No stanzas to recover - reset
                    }
                }
            }
        }

        // Called before login. It empties Smack's unacknowledged-stanza queue, and a queue field
        // found by reflection in one of XMPPTCPConnection's nested classes, so Smack does not send
        // leftovers from an earlier stream again. The app's own unsent store stays the source for
        // resends.
        override fun connected(conn: XMPPConnection) {
            try { // Try to clear up any of the old messages from here
                val unackedField = conn.javaClass.getDeclaredField("unacknowledgedStanzas")
                unackedField.isAccessible = true
                val unackedStanzas = unackedField[conn] as BlockingQueue<*>?
                if (unackedStanzas != null) {
                    unackedStanzas.clear()
                    Timber.v("Cleared unacked messages collection in smack")
                }
                var smackQueue: Class<*>? = null
                // Scans every nested class of the connection for a field named queue; if several
                // classes have one, the last one found is used. The connection field of that
                // class's type is then read to reach the instance.
                for (klass in conn.javaClass.declaredClasses) {
                    for (field in klass.declaredFields) {
                        if (field.name.equals("queue")) smackQueue = klass
                    }
                }
                if (smackQueue != null) {
                    val privateField = smackQueue.getDeclaredField("queue")
                    privateField.isAccessible = true
                    val ownerField = conn.javaClass.declaredFields.firstOrNull { it.type == smackQueue }
                    ownerField?.isAccessible = true
                    val owner = ownerField?.get(conn)
                    val queue = privateField[owner] as ArrayBlockingQueueWithShutdown<*>?
                    if (queue != null) {
                        queue.clear()
                        Timber.v("Cleared smack queue!")
                    }
                }
            } catch (e: Exception) {
                Timber.w("Failed to wipe the smack unacked queue(s). Some duplicate messages may occur as a result")
            }
        }

        // After a clean close the holder is cleared, so other users see no connection.
        // connectionClosedOnError does not clear it.
        override fun connectionClosed() {
            EventBus.getDefault().post(ConnectionLostEvent())
            Timber.v("Disconnected - XMPPService")
            connectionHolder.connection = null
        }

        override fun connectionClosedOnError(e: java.lang.Exception) {
            Timber.e("Connection Closed OnError: $e")
            EventBus.getDefault().post(ConnectionLostEvent())
            // An error message that contains both policy-violation and has been kicked is treated
            // as account deactivation: the default alias flag is set and all app data is wiped.
            // Any other error only posts ConnectionLostEvent and leaves the rest to the
            // reconnection manager.
            if (e.message != null && e.message!!.contains("policy-violation") && e.message!!
                    .contains("has been kicked")
            ) {
                Timber.i("We've been deactivated. Enabling default alias & Wiping app data")
                preferenceService.putBoolean("enabled_default_alias", true)
                AppDataWiper.wipeAppData()
            }
        }

        override fun reconnectingIn(seconds: Int) {
            Timber.v("Reconnecting in $seconds seconds")
            // Only the call with zero seconds posts the sticky RECONNECTING state, so subscribers
            // that register later still receive it.
            if (seconds == 0) {
                Timber.v("Reconnecting")
                EventBus.getDefault().postSticky(CallStateChangedEvent(ConnectionState.RECONNECTING))
            }
        }

        override fun reconnectionFailed(e: java.lang.Exception) {
            Timber.e("Reconnection failed: $e")
            EventBus.getDefault().post(ConnectionLostEvent())
        }

        // EventBus keeps one sticky event per class, so the sticky RECONNECTED replaces the
        // earlier RECONNECTING.
        override fun reconnectionSuccessful() {
            Timber.v("Reconnection successful. Requesting roster sync")
            EventBus.getDefault().post(ConnectionEstablishedEvent())
            EventBus.getDefault().postSticky(CallStateChangedEvent(ConnectionState.RECONNECTED))
            RosterManager.requestRoster(t, null)
        }
    } // ConnectionListener anonymous inner class

    /**
     * Random for each instance and assigned at the end of init. Here it is used only to tag the
     * authenticated log line.
     */
    private val sessionId: UUID

    /**
     * Dependencies are fetched first because the listeners declared above use them. The connection
     * is built next, and listeners are attached only after it exists.
     */
    init {
        val manager = EntryPointAccessors.fromApplication(t.applicationContext, ConnectionComponent::class.java)
        sessionListener = manager.sessionListener
        callManager = manager.callManager
        connectionHolder = manager.connectionHolder
        connectivityMonitor = manager.networkMonitor
        rosterStanzaListener = manager.rosterSyncListener
        manager.servicesManager
        messageSyncListener = manager.chatStateListener
        preferenceService = manager.preferenceService
        unsentStanzaManager = manager.unsentResender
        messageAddressHandler = manager.messageAddressHandler
        messageSendHandler = manager.stanzaHandler
        stanzaSyncListener = manager.stanzaSyncListener
        broadcastSender = manager.broadcastSender
        unsentStanzaStore = manager.unsentStanzaStore
        storageManager = manager.storage
        messageStore = manager.messageStore
        preKeyManager = manager.preKeyManager

        val config = XMPPTCPConnectionConfiguration.builder()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(t)
        val host = sharedPreferences.getString("XMPP_HOST", null)
        val service = sharedPreferences.getString("SERVICE_NAME", null)

        // A missing host or service name is only logged; building continues with the null values.
        if (host == null || service == null) Timber.w("We haven't got our host yet. Can't continue with connection")
        Timber.v("[IXROLIX] ConnectionManager: building connection with host: $host - serviceName: $service")
        config.apply {
            setHost(host)
            setPort(5223)
            setXmppDomain(service)
            setDebuggerEnabled(false)
            setSendPresence(false)
            setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            try {
                // Builds a TLS context whose only trust manager is PinnedTrustManager. If creating
                // or initialising it throws either caught exception, the error is logged and no
                // custom SSL context is set.
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(PinnedTrustManager()), null)
                setCustomSSLContext(sslContext)
            } catch (exception: KeyManagementException) {
                Timber.e("Failed to set SSL pinnning: $exception")
            } catch (exception: NoSuchAlgorithmException) {
                Timber.e("Failed to set SSL pinnning: $exception")
            }
        }

        val cnf = config.build()
        connection = XMPPTCPConnection(cnf)

        // IQ replies time out after 5000 ms (5 s).
        connection!!.packetReplyTimeout = 5000

        // The ping manager's started flag is set only if onCreate succeeds. On failure the error
        // is logged and setup continues.
        val tmp = PingAlarmManager.forConnection(connection)
        Timber.d("Setting up ping with alarm manager")
        try {
            PingAlarmManager.onCreate(t)
            tmp.started = true
        } catch (ex: Exception) {
            Timber.e("There was an error in creating the SaltServerPingWithAlarmManager: %s", ex.toString())
        }

        // Stream management makes the server acknowledge stanzas, which is what drives
        // ackListener.
        connection!!.setUseStreamManagement(true)
        connection!!.addStanzaAcknowledgedListener(ackListener)
        val receiptManager = DeliveryReceiptManager.getInstanceFor(connection)
        // Disabled means incoming receipt requests are not answered automatically; receipts that
        // arrive still reach receiptListener.
        receiptManager.autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.disabled
        receiptManager.addReceiptReceivedListener(receiptListener)
        connection!!.addConnectionListener(connectionListener)
        Roster.getInstanceFor(connection).addRosterListener(rosterListener)
        LastActivityManager.getInstanceFor(connection).enable()
        // Automatic reconnection retries at a fixed 5 s delay. disableReconnection() turns it off
        // for this connection.
        val reconnectionManager = ReconnectionManager.getInstanceFor(connection)
        reconnectionManager.enableAutomaticReconnection()
        reconnectionManager.setFixedDelay(5)
        // Advertises the listed Jingle and RFC feature strings through service discovery, so peers
        // that query this client see them.
        val serviceManager = ServiceDiscoveryManager.getInstanceFor(connection)
        serviceManager.addFeature("urn:xmpp:jingle:1")
        serviceManager.addFeature("urn:xmpp:jingle:apps:rtp:1")
        serviceManager.addFeature("urn:xmpp:jingle:transports:raw-udp:1")
        serviceManager.addFeature("urn:xmpp:jingle:transports:ice-udp:1")
        serviceManager.addFeature("urn:xmpp:jingle:apps:dtls:0")
        serviceManager.addFeature("urn:xmpp:jingle:apps:rtp:rtp-hdrext:0")
        serviceManager.addFeature("urn:xmpp:jingle:apps:rtp:audio")
        serviceManager.addFeature("urn:ietf:rfc:5761")
        serviceManager.addFeature("urn:ietf:rfc:5888")

        // With resumption off, a reconnect opens a new stream, and connected() and authenticated()
        // run again.
        connection!!.setUseStreamManagementResumption(false)

        // EventBus throws if the same subscriber registers twice, hence the check before
        // registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        sessionId = UUID.randomUUID()
    }

    /**
     * Synchronized on this instance and does nothing when there is no connection. In this class
     * only init turns automatic reconnection on.
     */
    @Synchronized
    fun disableReconnection() {
        Timber.i("Disabling reconnection")
        connection?.let {
            val reconnectionManager = ReconnectionManager.getInstanceFor(it)
            reconnectionManager?.let { manager ->
                Timber.v("Disabling automatic reconnection in case we are currently reconnecting when our timer runs out")
                manager.disableAutomaticReconnection()
            }
        }
    }

    /**
     * Logs in only when connected and not yet authenticated; otherwise it does nothing. The method
     * string becomes the resource part. Exceptions other than the two caught here, such as SASL
     * errors, propagate to the caller, and connect() depends on that.
     */
    fun login(username: String, password: String, method: String) {
        if (connection != null && connection!!.isConnected && !connection!!.isAuthenticated) {
            try {
                connection!!.login(username, password, Resourcepart.from(method))
                connection!!.addPacketInterceptor(
                    PacketInterceptors.CORRELATION_ID_INJECTOR,
                    PacketInterceptors.GROUP_CHAT_FILTER
                )
            } catch (e: SmackException.NotConnectedException) {
                Timber.w("Failed to login, not connected: $e")
            } catch (e: SmackException.AlreadyLoggedInException) {
                Timber.w("Failed to login, already logged in: $e")
            }
        }
    }

    /**
     * Connects and logs in with the account's name and password, this device's id as the
     * resource; true once authenticated. Refused credentials are thrown (SASLErrorException),
     * any other failure gives false.
     */
    fun connect(): Boolean {
        // Returns false when there is no connection, no account, or any failure other than SASL. A
        // SASL error is rethrown so the caller can react to refused credentials.
        val c = connection ?: return false
        try {
            if (!c.isConnected) {
                c.connect()
            }
            if (!c.isAuthenticated) {
                // The device id is passed as the method argument, which login uses as the
                // resource.
                val account = AccountHelper.findAccount(t) ?: return false
                login(account.name, AccountManager.get(t).getPassword(account), SaltIMApplication.AppHelper.getDeviceId(t))
            }
        } catch (e: SASLErrorException) {
            throw e
        } catch (e: Exception) {
            Timber.e("Failed to connect: $e")
            return false
        }
        // The result reflects the connection state after login, so a NotConnectedException
        // swallowed inside login shows up here as false.
        return c.isAuthenticated
    }

    /**
     * Every stanza except composing chat states goes into the unsent store before sending. It
     * leaves the store when ackListener or a delivery receipt confirms it. Removing by id first
     * keeps a single stored copy when the same stanza is sent again.
     */
    fun sendStanza(stanza: Stanza) {
        Timber.v("Attempting to send stanza - %s", stanza.stanzaId)
        Timber.i("[MSG-TRACK][" + stanza.stanzaId + "] sendStanza")

        val stanzaId = stanza.stanzaId

        with (unsentStanzaStore) {
            removeStanza(stanzaId)

            // Only the composing state is left out; other chat states are stored like messages.
            if (!stanza.hasExtension(ChatState.composing.name, "http://jabber.org/protocol/chatstates")) {
                addStanza(stanza)
            }
            Timber.v("[MSG-TRACK]["+stanza.stanzaId+"] to unsent stanza table")
        }

        // The app-level connected flag decides the path. When it is true the stanza is sent at
        // once, and a NotConnectedException leaves it in the store for a later resend.
        if (SaltIMApplication.getInstance().isConnected) {
            try {
                Timber.i("[MSG-TRACK][" + stanza.stanzaId + "] connection available. sending")
                // Try to send it
                connection!!.sendStanza(stanza)
            } catch (e: SmackException.NotConnectedException) {
                Timber.i("[MSG-TRACK][" + stanza.stanzaId + "] no connection available. Cannot send right now")
            }
        } else {
            // The stanza stays in the unsent queue so it can be sent later
            Timber.i("[MSG-TRACK][" + stanza.stanzaId + "] no connection available. Stored to resend later")
            EventBus.getDefault().post(BroadcastEvents.QueueChanged())
            // We have network but don't have an XMPP connection. Attempt to connect to XMPP
            if (ConnectionReceiver.isNetworkConnected(t)) {
                Timber.i("[MSG-TRACK][" + stanza.stanzaId + "] We have network but are not connected to XMPP. Attempting to connect to XMPP")
                connectAndAvailability()
            }
        }
    }

    /**
     * The status text records the reason: silent when last active should not change, otherwise
     * foregrounded or backgrounded. Example: (false, true) gives an unavailable presence with
     * status backgrounded. If the connection is not both connected and authenticated, nothing is
     * sent and the reasons are logged.
     */
    fun setAvailability(available: Boolean, updateLastActive: Boolean) {
        val presence = Presence(if (available) Presence.Type.available else Presence.Type.unavailable)

        if (!updateLastActive) presence.status = "silent"
        else if (available) presence.status = "foregrounded"
        else presence.status = "backgrounded"

        Timber.i("Set availability available: $available updateLastActive: $updateLastActive")

        if (connection!!.isConnected && connection!!.isAuthenticated) {
            Timber.i("We're connected and authenticated. Sending presence to update availability")
            connection!!.sendStanza(presence)
        } else {
            if (!connection!!.isConnected) Timber.i("We're not connected to xmpp to update availability")
            if (!connection!!.isAuthenticated) Timber.i("We're not authenticated to xmpp to update availability")
        }
    }

    @Subscribe
    fun goBackground(event: GoBackgroundEvent?) {
        Timber.v("Going background")
        try {
            // While a call with the current peer is active, presence is left unchanged.
            if (!callManager.isInCall(sessionListener.currentPeer)) {
                Timber.v("We're not on a call. Setting ourselves as unavailable and updating last active")
                setAvailability(false, true)
            } else {
                Timber.w("Ignoring GoBackground event as we're on a call")
            }
        } catch (e: SmackException.NotConnectedException) {
            Timber.e("Failed to go backround: $e")
        }
    }

    @Subscribe
    fun goLive(event: GoLiveEvent?) {
        // If sending the presence fails for lack of a connection, connect-then-availability work
        // is queued.
        try {
            Timber.v("Going Live")
            setAvailability(true, true)
        } catch (e: SmackException.NotConnectedException) {
            Timber.e("Failed to go live: $e")
            connectAndAvailability()
        }
    }

    @Subscribe
    fun onEvent(event: PreKeyFailedEvent) {
        Timber.d("[OLM] No OLmPreKeyReceived - Subscribing to node with id: " + event.userToSendTo)
        // Subscribes to the pub-sub node for event.userToSendTo when no pre-key came from that
        // user.
        preKeyManager.subscribeToPubSubNode(event.userToSendTo, connection!!)
    }

    @Subscribe
    fun onEvent(event: PreKeysUploadedEvent) {
        Timber.d("[OLM] OneTimeKeysPushed. Publish an event to my node")
        val me = SaltIMApplication.AppHelper.getXmppJid()
        // Looks up this user's own pre-key node by its XMPP jid; a node event is sent only when
        // the node is found.
        val myPreKeyNode = preKeyManager.getNodeForId(me, connection!!)
        if (myPreKeyNode != null) {
            Timber.d("[OLM] Got my node and sending event")
            preKeyManager.sendNodeEvent(myPreKeyNode)
        } else {
            Timber.w("[OLM] Couldn't get my node. Can't send event")
        }
    }

    @Subscribe
    fun onEvent(event: DeletePubSubEvent?) {
        Timber.i("[OLM] Requesting deletion of my pub-sub node")
        preKeyManager.deleteMyPubSubNode(connection!!)
    }

    @Subscribe
    fun onEvent(event: DeletePreKeySubscriptionsEvent?) {
        Toast.makeText(
            t,
            "[OLM] Deleting all subscriptions to PreKey nodes...",
            Toast.LENGTH_SHORT
        ).show()
        // Contacts are loaded on the calling thread. Unsubscribing runs on a new thread, one
        // contact after another, and reads the connection again for each contact.
        val contacts = DatabaseManager.getContactDao().loadAll()
        val deleteSubscriptionsThread = Thread {
            contacts.forEach { preKeyManager.unsubscribeToPubSubNode(it.jid, connection!!) }
        }
        deleteSubscriptionsThread.start()
    }

    @Subscribe
    fun onEvent(event: BroadcastEvents.ResetUnsentTimer?) {
        // Only acts while recovery is in progress. removeCallbacksAndMessages(null) clears every
        // pending post on this handler. In velvator mode the timer is not reposted, because recovery
        // there is driven by resendUnsentStanzas.
        if (connectionBusy) {
            Timber.v(">>>>>>>>>> Resetting unsent stanza timer!")
            handler.removeCallbacksAndMessages(null)
            if (!preferenceService.isVelvatorEnabled()) {
                handler.postDelayed(unsentTimerTask, 10000L)
            }
        }
    }

    /**
     * Hilt entry point on the singleton component. init reads every dependency from it because
     * this class is created directly with a Context and is not injected.
     */
    @EntryPoint @InstallIn(SingletonComponent::class)
    interface ConnectionComponent {
        val sessionListener: CallManager2
        val callManager: PeerHandlerService
        val connectionHolder: XmppConnectionService
        val rosterSyncListener: StanzaHandlers
        val servicesManager: ServicesManager
        val chatStateListener: IncomingMessageListener
        val unsentResender: VelvatorMessageHandlers
        val messageAddressHandler: MessageDeps
        val stanzaHandler: MessageHandler
        val stanzaSyncListener: MessageProcessor
        val broadcastSender: BroadcastMessageService
        val storage: MpopService
        val networkMonitor: ConnectivityMonitor
        val preferenceService: PreferenceService
        val unsentStanzaStore: UnsentStanzaStore
        val messageStore: MessageRepository
        val preKeyManager: OlmPreKeyManager
    }

    companion object {
        /**
         * Shared across instances and threads, hence volatile. It is set true on authentication
         * and cleared when recovery finishes or there is nothing to recover. ackListener and
         * ResetUnsentTimer read it to decide whether to act.
         */
        @Volatile @JvmField var connectionBusy = false
        /**
         * Requires only a connected network; battery, charging and storage are explicitly not
         * required.
         */
        @JvmField val workConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .setRequiresStorageNotLow(false)
            .build()

        /**
         * Runs once, when the companion is first initialised, before any connection of this class
         * exists. ProviderManager is global and keys providers by element name and namespace. That
         * lets several registrations share the saltspace and jabber:client namespaces under
         * different element names.
         */
        init {
            ProviderManager.addExtensionProvider(
                "olmsession",
                "urn:xmpp:saltim:olmsession",
                OlmSessionExtension.Provider()
            )
            ProviderManager.addIQProvider(
                "jingle",
                "urn:xmpp:jingle:1",
                JingleIqProvider()
            )

            // Burn messages
            ProviderManager.addExtensionProvider(
                "burn",
                "urn:xmpp:saltim:burn",
                BurnExtension.Provider()
            )

            // Burn time
            ProviderManager.addExtensionProvider(
                "burnTime",
                "jabber:client",
                BurnTimeExtension.Provider()
            )

            ProviderManager.addExtensionProvider(
                "attachment-ex",
                "urn:xmpp:saltspace",
                AttachmentEx.Provider()
            )

            // Read receipts
            ProviderManager.addExtensionProvider(
                "read",
                "urn:xmpp:saltim:read",
                ReadExtension.Provider()
            )

            // Chat events
            ProviderManager.addExtensionProvider(
                "chat-event",
                "urn:xmpp:saltim:chat-event",
                GroupChatEventExtension.GroupChatEventParser()
            )

            // Group chat notifications
            ProviderManager.addExtensionProvider(
                "groupchat",
                "urn:xmpp:saltspace",
                GroupChatExtension.Provider()
            )

            // Group chat actions
            ProviderManager.addExtensionProvider(
                "gaction",
                "urn:xmpp:saltspace",
                RequestExtension.Provider()
            )

            ProviderManager.addExtensionProvider(
                "alert",
                "http://www.incident.com/cap/1.0",
                CapAlertElement.CapAlertProvider()
            )

            // Forwarded stanzas
            ProviderManager.addExtensionProvider(
                "forwarded",
                "urn:xmpp:saltim:forwarded", ForwardedExtension.Provider()
            )

            // vCards
            ProviderManager.addIQProvider(
                "vCard",
                "vcard-temp", VCardProvider()
            )

            // MPOP
            ProviderManager.addExtensionProvider(
                "mpop",
                "urn:xmpp:saltspace",
                MpopExtension.Provider()
            )

            ProviderManager.addExtensionProvider(
                "event",
                "urn:xmpp:saltim:event",
                EventExtension.Provider()
            )

            ProviderManager.addExtensionProvider(
                "meta",
                "urn:xmpp:saltspace",
                MetaElement.MetaProvider()
            )

            ProviderManager.addExtensionProvider("messageEdit", "jabber:client", MessageSession.Provider())

            // Provider for "addresses" extensions
            ProviderManager.addExtensionProvider(
                "addresses",
                "http://jabber.org/protocol/address",
                AddressesProvider()
            )

            // Provider for cancel requests
            ProviderManager.addExtensionProvider(
                "cancel",
                "urn:xmpp:saltim:cancel",
                CancelExtension.Provider()
            )

            // Provider for handling call log updates
            ProviderManager.addExtensionProvider(
                "calllogupdate",
                "urn:xmpp:saltim:calllogupdate",
                CallLogUpdateElement.CallLogUpdateProvider()
            )

            ProviderManager.addExtensionProvider(
                "composed",
                "urn:xmpp:saltim:created",
                ComposedExtension.Provider()
            )
        }

        /**
         * Chains XMPPConnectWorker and then AvailabilityWorker under the unique name
         * connectAndAvailWork. With KEEP, a call while that chain is pending or running is
         * dropped. The availability step runs only after the connect worker succeeds.
         */
        @JvmStatic
        fun connectAndAvailability() {
            Timber.v("[RESTORE]] -> connectAndUpdateAvailability()")
            val connectWork = OneTimeWorkRequest.Builder(XMPPConnectWorker::class.java)
                .setConstraints(workConstraints)
                .build()

            val availabilityWork = OneTimeWorkRequest.Builder(AvailabilityWorker::class.java)
                .setConstraints(workConstraints)
                .build()

            WorkManager
                .getInstance()
                .beginUniqueWork("connectAndAvailWork", ExistingWorkPolicy.KEEP, connectWork)
                .then(availabilityWork)
                .enqueue()
        }
    }
}
