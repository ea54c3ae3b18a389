/*
 * Boots and runs the messaging client's process: onCreate opens the database keyed by a device id,
 * installs the event bus index, applies crash and file-retention settings, starts WorkManager and
 * Firebase, binds the call and conference services, creates the notification channels, and starts
 * a broker config load whose result feeds AppConfig, initMailer() and finishSetup(). A
 * ProcessLifecycleOwner observer handles process events. On start it re-registers the connectivity
 * receiver, deletes records past retention, and resumes stanza sending or reconnects. On pause it
 * schedules the XMPP disconnect, and on stop it switches launcher aliases. Event bus subscribers
 * turn message, broadcast, invite and upload-slot events into notifications or XMPP requests.
 * State is shared through the companion's instance, isForeground and isRequestingMedia, and
 * through callManager and conferenceManager, which only the service connections set once an
 * asynchronous bind completes.
 */
package com.fenvotor.saltim

import app.account.AccountHelper
import account.SaltAccountVerifier
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.annotation.StyleRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorkerFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.di.BaseApplication
import base.EventBusIndex
import broker.BrokerRefreshCallback
import broker.BrokerService
import app.broadcast.BroadcastMessageService as BroadcastSeverityFormatter
import channels.DeleteExpiredChannelMessagesTask
import collab.CollabInviteEvent
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.XEP0363
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.RosterCircleDao
import com.fenvotor.saltim.olm.service.OlmService
import com.fenvotor.saltim.receivers.BurnDelayReceiver
import com.fenvotor.saltim.receivers.ConnectionReceiver
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.main.MainActivity
import com.fenvotor.saltim.voip.CallManager
import com.fenvotor.saltim.voip.ConferenceManager
import com.fenvotor.saltim.workers.AttachmentCleanupWorker
import app.profile.AppConfig
import app.profile.RuntimeProfile
import dagger.hilt.android.HiltAndroidApp
import app.device.DeviceInfoProvider
import app.device.DeviceService
import app.device.PreferenceService
import app.diagnostics.CrashReportSummary
import events.AppBackgroundedEvent
import app.events.BroadcastEvents
import events.RehomeRequestEvent
import app.files.FileService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.lockscreen.LockScreenAutoLockTimeoutService
import app.lockscreen.LockScreenPauseService
import app.logging.LogTreeSetup
import app.messages.MessageRepository
import app.chat.ConnectionManager
import app.chat.MessageProcessor
import app.chat.MessageHandler as MessageProcessorInbox
import app.chat.MessageSender
import app.chat.JidHolder
import app.chat.XmppConnectionService
import app.notification.service.NotificationEnvironment
import app.notification.service.NotificationService
import app.notification.service.restoreRingerAfterDelay
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject
import peerhandler.PeerHandlerService
import prefs.PreferenceStore
import app.messaging.sync.CloudMessagingHandler
import app.ixrolix.IxrolixService
import app.reports.ReportLoader
import app.calls.BroadcastRepository
import app.calls.CallManager2 as CallRepository
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import app.calls.RosterCircleRepository
import app.saltaccount.SaltAccountService
import fenvotor.com.saltim.R
import app.groupchat.RecipientResolver
import timber.log.Timber
import net.ixrino.TimeoutDisconnectManager
import app.lifecycle.AutoLockLifecycleCallbacks
import app.chat2.ChatHelpers
import app.chat2.TimeSyncTask
import com.fenvotor.saltim.api.ApiUtils
import events.TimeErrorEvent
import app.calls.signaling.CallManager2 as PeerConnectionHelper
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@HiltAndroidApp
class SaltIMApplication : BaseApplication(), Configuration.Provider {

    /**
     * Handed to WorkManager through getWorkManagerConfiguration(), so workers built by WorkManager
     * can receive injected dependencies.
     */
    @Inject
    lateinit var workerFactory: HiltWorkerFactory
    /**
     * Source of the PIN, the pin_enabled, setup_complete and stanza-sending flags, the
     * notification toggles and the user's own handle, which the event handlers compare against the
     * sender to skip self-notifications.
     */
    @Inject
    lateinit var preferenceService: PreferenceService

    @Inject
    lateinit var reportLoader: ReportLoader

    @Inject
    lateinit var cloudMessagingHandler: CloudMessagingHandler

    @Inject
    lateinit var saltAccountService: SaltAccountService

    @Inject
    lateinit var saltAccountVerifier: SaltAccountVerifier

    @Inject
    lateinit var ixrolixService: IxrolixService

    /**
     * Unregistered from the default EventBus on ON_DESTROY alongside messageProcessor.
     */
    @Inject
    lateinit var mailbox: MessageProcessorInbox

    /**
     * ON_PAUSE writes the moment the app went to the background into this service.
     */
    @Inject
    lateinit var lockScreenAutoLockTimeoutService: LockScreenAutoLockTimeoutService

    @Inject
    lateinit var deviceInfoProvider: DeviceInfoProvider

    @Inject
    lateinit var fileService: FileService

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var contactRepository: ContactRepository

    @Inject
    lateinit var brokerService: BrokerService

    @Inject
    lateinit var groupRepository: GroupRepository

    @Inject
    lateinit var chatSettingsService: RecipientResolver

    @Inject
    lateinit var callRepository: CallRepository

    @Inject
    lateinit var broadcastRepository: BroadcastRepository

    @Inject
    lateinit var broadcastSeverityFormatter: BroadcastSeverityFormatter

    @Inject
    lateinit var groupMemberRepository: GroupMemberRepository

    @Inject
    lateinit var rosterCircleRepository: RosterCircleRepository

    @JvmField
    var activeJids: List<String>? = null

    /**
     * Replaced on every ON_START and unregistered on ON_PAUSE; connectionReceiverRegistered tracks
     * whether unregisterReceiver may be called, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    var connectionReceiver: ConnectionReceiver? = null

    var connectionReceiverRegistered = false

    /**
     * Created by initMailer() once an account and an XMPP service name exist; the foreground path
     * dereferences it with !! when XMPP is connected and stanza sending is enabled.
     */
    var stanzaSender: ConnectionManager? = null

    var isSetupStarted = false

    // Read as callManager / conferenceManager from Kotlin; getCallManager() and
    // getConferenceManager() also start a bind while they are null.
    @get:JvmName("callManagerValue")
    var callManager: CallManager? = null
        /**
         * Only the service connection callbacks assign it, so it is null until bindService's
         * connection reports back.
         */
        private set
    /**
     * Set once bindService succeeds; ON_DESTROY checks it before unbindService so an unbound
     * connection is not released.
     */
    var isCallManagerBound = false
    @get:JvmName("conferenceManagerValue")
    var conferenceManager: ConferenceManager? = null
        private set
    private var isConferenceManagerBound = false

    @Inject
    lateinit var deviceService: DeviceService

    @Inject
    lateinit var peerConnectionHelper: PeerConnectionHelper

    @Inject
    lateinit var peerHandlerService: PeerHandlerService

    @Inject
    lateinit var lockScreenPauseService: LockScreenPauseService

    @Inject
    lateinit var timeoutDisconnectService: TimeoutDisconnectManager

    @Inject
    lateinit var xmppConnectionService: XmppConnectionService

    @Inject
    lateinit var diagnosticsService: CrashReportSummary

    @Inject
    lateinit var olmService: OlmService

    @Inject
    lateinit var loggingService: LogTreeSetup

    @Inject
    lateinit var activityTrackerService: AutoLockLifecycleCallbacks

    @Inject
    lateinit var notificationChannelService: NotificationEnvironment

    @Inject
    lateinit var notificationService: NotificationService

    @Inject
    lateinit var messageProcessor: MessageProcessor

    @Inject
    lateinit var mailer: MessageSender

    /**
     * Receives the CallManager binder after bindCallManager(); the cast below assumes the service
     * returns CallManager.LocalBinder and fails with ClassCastException otherwise.
     */
    private val callManagerConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as CallManager.LocalBinder
            callManager = binder.getService()
            Timber.v("CallManager service connected")
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Called when the service process dies or is killed; the next getCallManager() call
            // sees null and starts a new bind.
            callManager = null
            Timber.v("CallManager service disconnected")
        }
    }

    /**
     * Besides storing the service, hooks an already-connected XMPP session into ConferenceManager,
     * since the service can connect after the XMPP login has already happened.
     */
    private val conferenceManagerConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            Timber.v("confManager onServiceConnected")
            val binder = service as ConferenceManager.LocalBinder
            // Assigned before the block below so getConferenceManager() returns this instance
            // instead of starting another bind.
            conferenceManager = binder.getService()

            val xmppConnection = xmppConnectionService.connection
            if (xmppConnection != null) {
                // Ensure ConferenceManager listens to any existing connection
                val conferenceManager = getConferenceManager()!!
                val connectionHandler = conferenceManager.connectionHandler
                if (connectionHandler != null) {
                    // Removing before adding keeps the handler registered once even when the
                    // service reconnects and this callback runs again on the same XMPP connection.
                    xmppConnectionService.connection?.removeConnectionListener(connectionHandler)
                    xmppConnectionService.connection?.addConnectionListener(connectionHandler)
                }

                xmppConnectionService.connection?.let {
                    // Calls the handler's authenticated callback directly so the conference
                    // manager runs the same setup it would have run had it been listening when the
                    // login took place.
                    getConferenceManager()!!.connectionHandler?.authenticated(it, false)
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Clearing the field makes the next getConferenceManager() call rebind.
            conferenceManager = null
            Timber.v("ConferenceMgr service disconnected")
        }
    }

    /**
     * Multidex must be installed in attachBaseContext, before any class from a secondary dex is
     * loaded; a RuntimeException here is swallowed and startup goes on.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            MultiDex.install(this)
        } catch (throwable: RuntimeException) {
            // Ignored: the app continues without multidex installed
        }
    }

    /**
     * Binds to the call manager service, creating it if it does not exist yet.
     */
    fun bindCallManager() {
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is asynchronous,
        // so callManager stays null until callManagerConnection.onServiceConnected runs on the
        // main thread.
        val callIntent = Intent(this, CallManager::class.java)
        if (bindService(
                callIntent,
                callManagerConnection,
                Context.BIND_AUTO_CREATE
            )
        ) {
            // bindService returning true only means the bind was accepted; the service itself
            // arrives later through the connection.
            isCallManagerBound = true
        } else {
            // isCallManagerBound stays false here, so ON_DESTROY will not try to unbind this
            // connection.
            Timber.e("The requested service doesn't exist or you're not allowed access - Call")
        }
    }

    /**
     * Same pattern as bindCallManager(): asynchronous bind through conferenceManagerConnection,
     * with isConferenceManagerBound recording a successful request.
     */
    fun bindConferenceManager() {
        Timber.v("Binding to conf manager")
        val callIntent = Intent(this, ConferenceManager::class.java)
        if (bindService(
                callIntent,
                conferenceManagerConnection,
                Context.BIND_AUTO_CREATE
            )
        ) {
            isConferenceManagerBound = true
        } else {
            Timber.e("The requested service doesn't exist or you're not allowed access - Conf")
        }
    }

    /**
     * Runs after a non-ixrolix broker load; returns early while an ixrolix (rehome) is pending so
     * the account is not verified against settings that are about to change.
     */
    fun finishSetup() {
        if (ixrolixService.pending) {
            Timber.v("App is busy rehoming. Not finishing app setup")
            return
        }

        Timber.v("Finishing application setup")
        // verify salt account
        val verifier = saltAccountVerifier
        // verifyAccount runs in a coroutine on the main dispatcher, so it starts after finishSetup
        // returns and the PIN sync below does not wait for it.
        GlobalScope.launch(Dispatchers.Main) { verifier.verifyAccount() }

        // check if there is a PIN to display and load if there is
        if (preferenceService.getPin() != null) {
            // There's a PIN set, ensure it's enabled
            Timber.w("[STARTUP] loadLockScreenInfo() -> enabling PIN setting as there is a PIN set")
            // Keeps pin_enabled consistent with whether a PIN exists: a stored PIN forces the
            // setting on, and no PIN forces it off and clears pin_value.
            preferenceService.putBoolean("pin_enabled", true)
        } else {
            Timber.i("[STARTUP] loadLockScreenInfo() disabling PIN as no PIN is set")
            preferenceService.putBoolean("pin_enabled", false)
            PrefsHelper.putString("pin_value", null)
        }
    }

    /**
     * Returns the bound service if there is one; otherwise it requests a bind and still returns
     * the current value, which is null on the first call because the connection fills the field
     * later.
     */
    fun getCallManager(): CallManager? {
        if (callManager == null) {
            bindCallManager()
        }
        return callManager
    }

    /**
     * Same contract as getCallManager(): a null result means a bind was just requested and the
     * service is not available yet.
     */
    fun getConferenceManager(): ConferenceManager? {
        if (conferenceManager == null) {
            bindConferenceManager()
        }
        return conferenceManager
    }

    /**
     * onCreate passes this configuration to WorkManager.initialize itself, so the Hilt worker
     * factory is in place before any work is enqueued.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    /**
     * Static-style helpers for Java and Kotlin callers; every member reaches the application
     * through the companion's instance, so none may be used before onCreate sets it.
     */
    object AppHelper {
        @JvmStatic
        val isXmppConnected: Boolean
            get() {
                // A missing network short-circuits to false without asking the XMPP service, so a
                // stale connection object is not reported as connected while offline.
                val hasNetworkConnection = ConnectionReceiver.isNetworkConnected(
                    instance.applicationContext
                )

                if (!hasNetworkConnection) {
                    Timber.i("isXmppConnected? We have no available internet connection so returning false")
                    return false
                }

                val isConnected = instance.isConnected
                Timber.i("isXmppConnected? returning: $isConnected")

                return isConnected
            }

        // Resolves the id in three steps: the value stored under deviceId, then the MD5 hex of
        // ANDROID_ID, then a random UUID; whichever is chosen is saved so later calls return the
        // same id.
        @JvmStatic
        fun getDeviceId(applicationContext: Context): String {
            // use the stored id, fall back to a hardware id
            var deviceId = PreferenceStore.getString("deviceId", null)
            if (deviceId == null) {
                // try android device id
                val androidDeviceId = Settings.Secure.getString(
                    applicationContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )

                // hash it for privacy reasons
                if (androidDeviceId != null) try {
                    // BigInteger(1, digest).toString(16) treats the digest as positive and drops
                    // leading zeros, so a digest whose first byte is 0x0A gives 31 hex characters
                    // rather than 32.
                    val md = MessageDigest.getInstance("MD5")
                    deviceId = BigInteger(
                        1,
                        md.digest(androidDeviceId.toByteArray(Charsets.UTF_8))
                    ).toString(16)
                } catch (e: NoSuchAlgorithmException) {
                    // With MD5 unavailable deviceId stays null and the random UUID below is used
                    // instead.
                    e.printStackTrace()
                }

                // fall back
                if (deviceId == null) {
                    // generate one randomly
                    deviceId = UUID.randomUUID().toString()
                }

                // save it for next time
                PreferenceManager.getDefaultSharedPreferences(instance.applicationContext).edit()
                    .putString("deviceId", deviceId).apply()
            }

            // The id is read through PreferenceStore but written to the default shared
            // preferences; onCreate passes it to DatabaseManager.setupDb, so it must stay stable
            // for the database to be opened with the same id.
            return deviceId
        }

        @JvmStatic
        val instance: SaltIMApplication
            // Reads the companion's lateinit field, which throws
            // UninitializedPropertyAccessException if read before onCreate has run.
            @JvmName("instanceValue") get() = SaltIMApplication.instance

        // Kotlin callers write AppHelper.getInstance(), in the form Java sees.
        @JvmStatic
        fun getInstance(): SaltIMApplication = SaltIMApplication.instance

        @JvmStatic
        val myJid: String
            get() = JidHolder.instance.jidUser + "@" + AppConfig.getXmppHost()

        // The same JID under the name most callers use: xmppJid from Kotlin, getXmppJid() from
        // Java and Kotlin.
        @JvmStatic
        val xmppJid: String
            // The JvmName keeps this getter from clashing with getXmppJid() below in the JVM
            // signature.
            @JvmName("xmppJidValue") get() = myJid

        @JvmStatic
        fun getXmppJid(): String = myJid
    }

    /**
     * The order matters: instance, then the database, then the event bus, then super.onCreate()
     * for injection, then the theme and the services that rely on injected fields.
     */
    override fun onCreate() {
        // Keep before anything else because the context is needed by the database
        instance = this

        // Database Initialization now
        DatabaseManager.setupDb(
            applicationContext,
            AppHelper.getDeviceId(this)
        )
        // The generated index lets EventBus find @Subscribe methods without reflection; it must be
        // installed before anything, including this class, registers with the default bus.
        Timber.v("Setting up Eventbus Index")
        try {
            // installDefaultEventBus throws EventBusException when the default bus already exists;
            // the exception is logged and the existing bus is kept.
            EventBus.builder().ignoreGeneratedIndex(false).addIndex(EventBusIndex())
                .installDefaultEventBus()
        } catch (e_3: EventBusException) {
            Timber.e(e_3.toString())
        }
        // From here on the @Inject fields are populated.
        super.onCreate()

        // Crash reporting
        if (PrefsHelper.getBoolean("submit_crashes", true)) {
            // With crash submission on (the default), the crash reporting user id is synced;
            // otherwise collection is switched off on the diagnostics IO scope.
            diagnosticsService.syncCrashReportingUserId()
        } else {
            val crashReporting = diagnosticsService.diagnosticsProvider
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashReporting.appIOScope.launch { crashlytics.setCrashlyticsCollectionEnabled(false) }
        }
        // output diagnostic info when remote logging is on
        if (PrefsHelper.getBoolean("remote_logging", false)) {
            try {
                // Both diagnostics calls share one try, so a failure in the first skips the
                // second.
                diagnosticsService.logBroadcastChannels()
                diagnosticsService.logQueuedMessages()
            } catch (e: Exception) {
                Timber.e("[CRASH-REPORTING] failed to output diagnostic info: $e")
            }
        }

        // setting theme - Needs to be called before any 'inflate'
        setTheme(SaltIMApplication.themeResId) // the companion's (a bare themeResId here is Context.getThemeResId())

        // A fresh process has no receiver registered yet; ON_START registers one and sets the
        // flag.
        connectionReceiverRegistered = false

        // check if we need to wipe data
        Timber.i("Checking if we need to wipe data")
        // When internal_storage_cleaned is false, internal storage is wiped, but only in a test
        // environment; this code does not set the flag afterwards.
        val areWeDoneForAllTimeWhyCantWeFinishThings =
            preferenceService.getBoolean("internal_storage_cleaned", false)

        // if extra data was stored in internal storage, for now just wipe it
        if (!areWeDoneForAllTimeWhyCantWeFinishThings) {
            if (deviceInfoProvider.isTestEnvironment()) fileService.wipeInternalStorage(
                this
            )
        }

        // clean up data files
        val filePreferences = fileService.preferenceService
        // retention_period holds seconds as a string, and "-1" (also used when the key is missing
        // or null) means retention is off.
        val isFileRetentionEnabled = if (filePreferences != null) {
            (filePreferences.getString("retention_period", "-1") ?: "-1") != "-1"
        } else {
            false
        }
        if (isFileRetentionEnabled) {
            Timber.i("Checking for expired files")
            val now = DateTime()
            // For "86400" this is 86,400,000 ms and expiry is one day ago; "0" makes expiry now,
            // so every file last modified before this moment is removed; a non-numeric value makes
            // toLong() throw.
            val retentionMillis: Long? = if (filePreferences != null) {
                (filePreferences.getString("retention_period", "-1") ?: "-1").toLong() * 1000L
            } else {
                null
            }
            val expiry: DateTime? = if (retentionMillis != null) {
                if (retentionMillis != 0L) now.minus(retentionMillis) else now
            } else {
                null
            }
            // Only the top level of filesDir is scanned; listFiles() returns null when the
            // directory cannot be read, and then nothing is deleted.
            val files = File(filesDir.path).listFiles()
            if (files != null) {
                for (file in files) {
                    if (DateTime(file.lastModified()).isBefore(expiry)) {
                        Timber.i("Removing file from internal storage as it is out of date: %s", file.name)
                        // File.delete() returns false for a non-empty directory, so such entries
                        // stay in place.
                        file.delete()
                    }
                }
            }
        }

        loggingService.plantRemoteLogging()

        // Initialised by hand with the Hilt configuration; WorkManager.initialize throws
        // IllegalStateException if WorkManager was already initialised in this process.
        WorkManager.initialize(this, workManagerConfiguration)

        // Device registration runs on the device service's own coroutine scope and is repeated on
        // each ON_START.
        deviceService.scope.launch { deviceService.registerDevice() }

        // Initialize firebase
        Timber.i("Initialising Firebase")
        // Firebase is initialised with the cloud messaging handler's context rather than this one.
        FirebaseApp.initializeApp(cloudMessagingHandler.context)

        // Bind the CallService
        bindCallManager()

        // Bind the Conference Service
        bindConferenceManager()

        // Channels are created on every start; creating an existing channel id again only updates
        // its name, and the system keeps the importance and sound it was first created with.
        val notificationManager = notificationChannelService.notificationManager
        val resourceService = notificationChannelService.resourceService

        // Remove the old message notification channel
        notificationManager.deleteNotificationChannel("message_notifications")

        // general notification channel for events that are less important
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "general_notifications",
                resourceService.getString(R.string.general_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )

        // channel for showing ongoing notification
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "call_ongoing_notifications",
                resourceService.getString(R.string.ongoing_call_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )

        // channel for showing messages
        NotificationChannel(
            "msg_notifications",
            resourceService.getString(R.string.message_notification_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Vibration is fixed when the channel is first created; changing it later requires a
            // new channel id.
            enableVibration(true)
        }.also {
            notificationManager.createNotificationChannel(it)
        }

        // High-importance channel for call notifications, with the system default sound.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "call_notifications",
                resourceService.getString(R.string.call_notification_channel),
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        NotificationChannel(
            "incoming_call_notifications",
            resourceService.getString(R.string.incoming_call_notification_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Posts on this channel make no sound and no vibration of their own.
            setSound(null, null)
            enableVibration(false)
        }.also {
            notificationManager.createNotificationChannel(it)
        }

        // Channel used by critical messages and severity 2 broadcasts; it plays the bundled alert
        // sound with notification usage.
        NotificationChannel(
            "bc_alert_channel_name",
            resourceService.getString(R.string.broadcast_alert_notification_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + notificationChannelService.context.packageName + "/" + R.raw.alert),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }.also {
            notificationManager.createNotificationChannel(it)
        }

        notificationManager.createNotificationChannel(
            NotificationChannel(
                "backup_restore_notifications",
                resourceService.getString(R.string.backup_restore_notification_channel),
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        // Initialised before loadProfile and the event bus registration below.
        olmService.init()

        // Load the runtime profile from the broker
        loadProfile()

        // Registration is guarded because EventBus throws when the same subscriber registers
        // twice; after this, sticky events such as a pending RehomeRequestEvent are delivered at
        // once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // clean up messages
        val messages = messageRepository
        // AsyncTask.execute uses the shared serial executor, so this cleanup queues behind any
        // other AsyncTask work.
        AsyncTask.execute { messages.cleanUpMessages() }

        // clean up groups
        val groups = groupRepository
        // A dedicated thread runs the group sanitizing once; quitSafely in finally stops the
        // looper even if sanitizeGroupMessage throws.
        val thread = HandlerThread("sanitize_handler_thread")
        thread.start()
        val backgroundHandler = Handler(thread.looper)
        backgroundHandler.post {
            try {
                groups.sanitizeGroupMessage()
            } finally {
                thread.quitSafely()
            }
        }

        // Preload the burn delay
        val burnContext = applicationContext
        // shutdown() after execute lets the submitted burn delay load finish and then releases the
        // thread.
        val burnExecutor = Executors.newSingleThreadExecutor()
        burnExecutor.execute { BurnDelayReceiver.loadBurnDelay(burnContext) }
        burnExecutor.shutdown()

        // ProcessLifecycleOwner reports the whole app's foreground and background transitions, not
        // those of a single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(ForegroundObserver())
        // Registered after the lifecycle observer; this callbacks object sees each activity's
        // lifecycle.
        registerActivityLifecycleCallbacks(activityTrackerService)

        // The sender must be registered with the bus before initMailer() so that events posted by
        // the stanza sender reach it.
        if (!EventBus.getDefault().isRegistered(mailer)) {
            EventBus.getDefault().register(mailer)
        }
        // Covers an account that already has a service name from a previous run; after a fresh
        // broker load, onPostExecute calls initMailer() again.
        initMailer()
        // Each process start begins with an empty awaiting_otk_jids set.
        PrefsHelper.putStringSet("awaiting_otk_jids", HashSet<String>())

        // The roster cache is seeded synchronously on the main thread with all contacts and with
        // circles sorted by name ascending.
        RosterCache.setContacts(ArrayList(contactRepository.getAllContacts())) // populate initial contacts
        val circles = rosterCircleRepository.rosterCircleDao.queryBuilder()
            .orderAsc(RosterCircleDao.Properties.Name)
            .list()
        RosterCache.setCircles(ArrayList(circles)) // populate initial circles

        // KEEP means that if work named updateAttachments is already pending or running, this
        // request is dropped rather than queued twice.
        val wl2 = OneTimeWorkRequest.Builder(AttachmentCleanupWorker::class.java)
            .build()

        WorkManager
            .getInstance()
            .beginUniqueWork("updateAttachments",
                ExistingWorkPolicy.KEEP, wl2)
            .enqueue()

        Timber.i("[STARTUP] app started. Version: 11.32.0(113200) Locale: ${Locale.getDefault()}")
    }

    /**
     * Builds one notification per conversation for an incoming message, after checks in this
     * order: notifications on, not from my handle, group mute, group event, sender or group mute.
     */
    @Subscribe
    fun onEvent(msgEvent: BroadcastEvents.MessageReceivedEvent) {
        if (preferenceService.areMessageNotificationsEnabled()) {
            val msg = msgEvent.message

            // Only notify for messages that I didn't send
            if (msg.handle != preferenceService.getMyHandle()) {
                Timber.v("Creating message notification")
                val service = notificationService
                val messages = service.senderNameResolver

                // In a muted group a message still notifies if its body contains my full JID or it
                // is marked critical; the JID match is case-sensitive.
                if (msg.isGroupMessage) {
                    // The !! throws NullPointerException when the group is not in the local store.
                    val group = messages.getGroup(msg.group_jid)!!
                    val muteSetting = service.conversationRepository.muteSettings.getMuteStatus(group.jid)
                    if (muteSetting?.shouldMute() == true) {
                        // Messages mentioning me still notify in a muted group
                        if (!msg.body.contains(JidHolder.getFullJid(), false) && !msg.critical) {
                            Timber.i("[NOTIFY] Ignoring notification for message:" + msg.packet_id
                                    + " as group is muted")
                            return
                        }
                    }
                }

                // Group event messages (ICN) never notify, whatever their critical flag.
                if (msg.group_event) {
                    Timber.i("[NOTIFY] Ignoring notification for message:" + msg.packet_id + " as it is an ICN")
                    return
                }

                val contact = messages.contactStore.getContact(msg.related_jid)
                // A direct message counts as muted only for a known contact with an active mute; a
                // group conversation uses the group's muted flag, and a critical message bypasses
                // both.
                val isSenderMuted = !MessageRepository.isGroupConversation(msg) && contact != null &&
                        messages.muteSettings.getMuteStatus(msg.related_jid)?.shouldMute() == true
                val isMuted = isSenderMuted || (MessageRepository.isGroupConversation(msg) &&
                        messages.getGroup(msg.group_jid)?.muted == true)
                if (isMuted && !msg.critical) {
                    Timber.i("[NOTIFY] Ignore notification for message:" + msg.packet_id + " as the sender is muted")
                    return
                }

                Timber.i("[NOTIFY] Creating notification for message id: " + msg.packet_id)
                val context = service.context
                val intent = Intent(context, LauncherActivity::class.java)
                    .putExtra("EXTRA_NEW_MSG_FROM_JID", msg.conversationJid).setFlags(872415232)
                // A random request code keeps each PendingIntent distinct, so its
                // EXTRA_NEW_MSG_FROM_JID is not replaced by the next conversation's.
                val contentIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, 201326592)
                val resourceService = service.resourceService
                val builder: NotificationCompat.Builder
                // Critical messages go to the alert channel with an uppercase alert title, the
                // alert sound and the alarm category, and raise the volume; other messages use the
                // normal message channel.
                if (msg.critical) {
                    builder = NotificationCompat.Builder(context, "bc_alert_channel_name")
                    val alertTitle = resourceService.getString(R.string.alert).uppercase(Locale.ROOT)
                    builder.setContentTitle("\ud83d\udea8 " + alertTitle)
                    builder.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alert))
                    builder.setCategory("alarm")
                    raiseAlertVolume(service)
                } else {
                    builder = NotificationCompat.Builder(context, "msg_notifications")
                    builder.setContentTitle(resourceService.getString(R.string.notification_new_msg_title))
                }
                // The badge number is the total unread count across all conversations, not only
                // this one.
                builder.setContentIntent(contentIntent).setNumber(messages.getUnreadCount().toInt())
                    .setSmallIcon(R.drawable.new_broadcast_notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.accent)).setAutoCancel(true)

                // Three layouts: a full messaging style preview when previews are on, a messaging
                // style with the sender but generic text when only sender display is on, otherwise
                // plain text.
                if (service.preferenceService.getBoolean("show_notification_previews", false)) {
                    val person = Person.Builder().setName(messages.getSenderName(msg)).setBot(false)
                        .setImportant(true).build()
                    val style = NotificationCompat.MessagingStyle(person)
                    style.setGroupConversation(msg.isGroupMessage)
                    style.setBuilder(builder)
                    style.addMessage(service.buildNotificationPreview(msg), System.currentTimeMillis(), person)
                    val name = if (msg.isGroupMessage) {
                        messages.getGroup(msg.group_jid)!!.name
                    } else {
                        service.contactRepository.getDisplayName(msg.related_jid)
                    }
                    style.setConversationTitle(name)
                    builder.setStyle(style)
                } else if (PrefsHelper.getBoolean("show_message_sender_in_notifications", false)) {
                    val person = Person.Builder().setName(messages.getSenderName(msg)).setBot(false)
                        .setImportant(true).build()
                    val style = NotificationCompat.MessagingStyle(person)
                    style.setGroupConversation(false)
                    style.setBuilder(builder)
                    style.addMessage(service.buildNotificationText(msg), System.currentTimeMillis(), person)
                    builder.setStyle(style)
                } else {
                    builder.setContentText(service.buildNotificationText(msg))
                }

                // one notification per conversation
                val notificationId = if (msg.isGroupMessage) {
                    messages.getGroup(msg.group_jid)?.jid?.hashCode() ?: 0
                } else {
                    msg.related_jid?.hashCode() ?: 0
                }
                // The tag message_notifications is what ON_START matches to clear these
                // notifications when the app returns to the foreground.
                service.getNotificationManager().notify("message_notifications", notificationId, builder.build())
                service.notificationRaisedNotifierService.notifyNotificationRaised(msg.packet_id)
                return
            }
        }
        // Reached both when message notifications are off and when the message came from my own
        // handle.
        Timber.v("Couldn't create message notification, messages not enabled")
    }

    // Turns the notification volume up for an alert and restores it afterwards
    private fun raiseAlertVolume(service: NotificationService) {
        val notificationManager = service.systemService.notificationManager
        val audioManager = service.systemService.audioManager
        val ringerMode = audioManager.ringerMode
        val streamVolume = audioManager.getStreamVolume(5)
        if (notificationManager.isNotificationPolicyAccessGranted) {
            audioManager.ringerMode = 2
            audioManager.setStreamVolume(5, audioManager.getStreamMaxVolume(5), 2)
            service.appIOScope.launch { restoreRingerAfterDelay(audioManager, ringerMode, streamVolume) }
        }
    }

    /**
     * Android only calls onTerminate in emulated process environments, so on a device this
     * unregister does not run.
     */
    override fun onTerminate() {
        super.onTerminate()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Idempotent: creates the stanza sender only once, and only when an account exists and
     * AppConfig has a service name, which a broker load provides.
     */
    fun initMailer() {
        if (AppHelper.instance.stanzaSender == null) {
            if (AccountHelper.findAccount(saltAccountService.context) != null &&
                AppConfig.getServiceName() != null
            ) {
                // Initialise stanza sender
                AppHelper.instance.stanzaSender = ConnectionManager(applicationContext)
            }
        }
    }

    /**
     * Reports the XMPP service's view alone; AppHelper.isXmppConnected adds a network check on
     * top.
     */
    val isConnected: Boolean
        get() = xmppConnectionService.isConnected()

    /**
     * Loads broker config for the account's stored PROFILE domain; with no account nothing runs,
     * so finishSetup() is not reached through this path, and an account without PROFILE makes the
     * !! throw.
     */
    fun loadProfile() {
        // get profile if available
        if (AccountHelper.findAccount(saltAccountService.context) != null) {
            val account = AccountHelper.findAccount(AppHelper.instance.applicationContext)
            var profile: String? = null
            if (account != null) {
                profile = ChatHelpers.getAccountManager().getUserData(account, "PROFILE")
            }
            BrokerConfigLoader(profile!!, false).execute()
        }
    }

    /**
     * Fetches <brokerUrl><domain>/meta.json off the main thread, collects the host fields, and in
     * onPostExecute either applies them to AppConfig or only logs the error.
     */
    private inner class BrokerConfigLoader internal constructor(
        private val domain: String,
        private val ixrolix: Boolean
    ) : AsyncTask<Void?, Void?, Void?>() {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask publishes background
         * writes to the main thread for these callbacks.
         */
        var portalHost: String? = null
        var xmppHost: String? = null
        var xmppDomain: String? = null
        var serviceName: String? = null
        var conferenceHost: String? = null
        var groupHost: String? = null
        var errorMessage: String? = null
        var turnHost: String? = null
        var reportHost: String? = null
        var bugReportEmail: String? = null
        var spkiFingerprints: ArrayList<String>? = null
        /**
         * Read when the task is constructed, on the caller's thread, not inside doInBackground.
         */
        val brokerUrl = brokerService.brokerUrl

        init {
            Timber.v("Getting broker details and ixrolix = $ixrolix")
        }

        override fun doInBackground(vararg params: Void?): Void? {
            Thread.currentThread().name = "Salt-AT-GetBrokerDetails"
            // For domain d1 the request path ends in d1/meta.json, appended directly to brokerUrl.
            val url = brokerUrl + domain + "/meta.json"
            val queue = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .build()

            try {
                // A synchronous call; a network failure throws IOException and lands in the catch
                // below.
                val response = queue.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body!!
                    val s = body.string()
                    try {
                        val reader = JSONObject(s)

                        // build config using our supplied domain and the new hosts
                        if (reader.has("PORTAL_HOST")) portalHost =
                            reader.getString("PORTAL_HOST") else {
                            errorMessage = "No portal host available from broker"
                            Timber.e("No portal host available from broker")
                            errorMessage = "No portal host available from broker"
                            Timber.e("No portal host available from broker")
                        }
                        // XMPP_HOST also seeds serviceName, turnHost and the conference and group
                        // hosts: for x.example, conferenceHost and groupHost both become
                        // conference.x.example.
                        if (reader.has("XMPP_HOST")) {
                            xmppHost = reader.getString("XMPP_HOST")

                            serviceName = xmppHost
                            turnHost = xmppHost

                            conferenceHost = "conference.$serviceName"

                            groupHost = conferenceHost
                        } else {
                            errorMessage = "No xmpp host available from broker"
                            Timber.e("No xmpp host available from broker")
                            Timber.e(errorMessage)
                        }
                        // Read after XMPP_HOST, so an explicit TURN_HOST replaces the xmppHost
                        // default.
                        if (reader.has("TURN_HOST")) turnHost =
                            reader.getString("TURN_HOST")
                        if (reader.has("XMPP_DOMAIN")) xmppDomain =
                            reader.getString("XMPP_DOMAIN") else {
                            errorMessage = "No xmpp domain available from broker"
                            Timber.e("No xmpp domain available from broker")
                            Timber.e(errorMessage)
                        }
                        if (reader.has("BUG_REPORT")) bugReportEmail =
                            reader.getString("BUG_REPORT")
                        if (reader.has("REPORT_HOST")) reportHost =
                            reader.getString("REPORT_HOST")
                        // SPKI_FINGERPRINTS must be a JSON array of strings; without it
                        // errorMessage is set, which blocks the config from being applied.
                        val spkiJSONArray = reader.optJSONArray("SPKI_FINGERPRINTS")
                        if (spkiJSONArray != null) {
                            val list =
                                ArrayList<String>()
                            spkiFingerprints = list
                            for (i in 0 until spkiJSONArray.length()) {
                                list.add(spkiJSONArray.getString(i))
                            }
                        } else {
                            // Missing keys do not stop parsing; each overwrites errorMessage, so
                            // the last missing one wins: no portal host and no fingerprints leave
                            // No SPKIs.
                            errorMessage = "No SPKIs"
                        }
                        response.close()
                    } catch (je: JSONException) {
                        // A malformed body or a non-string value stops parsing here, and
                        // onPostExecute then skips the config.
                        errorMessage = je.toString()
                        Timber.e(je.toString())
                    }
                } else {
                    errorMessage = "Failed to get meta info from broker. resp code: ${response.code}"
                    Timber.e(errorMessage)
                    response.close()
                }
            } catch (e_3: IOException) {
                // Network failures are logged at verbose level only.
                errorMessage = e_3.message
                Timber.v(errorMessage)
            }
            return null
        }

        @Suppress("TooGenericExceptionCaught")
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)

            try {
                // With an error the profile is not applied and initMailer() is not retried. The
                // finally block below still runs finishSetup() for a non-ixrolix load.
                if (!errorMessage.isNullOrEmpty()) {
                    // The error is logged only while crash submission is on.
                    if (PrefsHelper.getBoolean("submit_crashes", true)) {
                        Timber.e(errorMessage)
                    }
                } else {
                    // All collected fields go into the profile together with the requested domain,
                    // including fields that were missing and are still null.
                    val runtimeProfile = RuntimeProfile(
                        domain, portalHost, xmppHost, xmppDomain, conferenceHost, groupHost, serviceName,
                        turnHost, bugReportEmail, reportHost, spkiFingerprints
                    )

                    // Setup runtime config based on a combination of broker response and domain
                    AppConfig.init(runtimeProfile, applicationContext)

                    initMailer()

                    // On ixrolix, the new domain is stored as the account's PROFILE.
                    // ixrolixService.pending is set before the ixrolix coroutine is launched, so a
                    // concurrent finishSetup() returns early instead of verifying the account
                    // against the old setup.
                    if (ixrolix) {
                        // This log lists every resolved host except the report host and the
                        // fingerprints.
                        Timber.v("[IXROLIX] Received the following runtime config:\n" +
                                "Domain: $domain\n" +
                                "Portal host: $portalHost\n" +
                                "XMPP host: $xmppHost\n" +
                                "XMPP domain: $xmppDomain\n" +
                                "Conference host: $conferenceHost\n" +
                                "Group host: $groupHost\n" +
                                "Service name: $serviceName\n" +
                                "TURN server: $turnHost\n" +
                                "bug report email: $bugReportEmail\n")

                        // Store the domain
                        Timber.v("[IXROLIX] Storing domain as $domain")
                        // The account is looked up again here because the domain may have changed
                        // since loadProfile read PROFILE.
                        val currentAccount =
                            AccountHelper.findAccount(AppHelper.instance.applicationContext)
                        if (currentAccount != null) {
                            ChatHelpers.getAccountManager().setUserData(
                                currentAccount,
                                "PROFILE",
                                domain
                            )
                        }

                        val newXmppDomain = AppConfig.getXmppDomain()
                        val newXmppHost = AppConfig.getXmppHost()!!
                        ixrolixService.pending = true
                        Timber.i("Ixrolix start")
                        // Starts the rehome with the domain and host AppConfig now holds; the !!
                        // requires the broker to have supplied XMPP_HOST.
                        ixrolixService.startIxrolix(newXmppDomain, newXmppHost)
                    }
                }
            } finally {
                // A non-ixrolix load always ends in finishSetup(), whether the broker call failed,
                // the config was applied, or onPostExecute threw. A ixrolix load leaves setup to
                // the ixrolix flow.
                if (!ixrolix) {
                    finishSetup()
                }
            }
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_PAUSE/ON_STOP
     * after the last one pauses or stops, with a short delay so configuration changes do not
     * count.
     */
    private inner class ForegroundObserver : LifecycleEventObserver {

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_START) {
                Timber.i("[STARTUP] Application onEnterForeground")

                // Set before the setup-complete check, so the app counts as foreground even when
                // setup is unfinished.
                isForeground = true
                deviceService.scope.launch { deviceService.registerDevice() }

                // refresh the broker for feature flags
                if (!brokerService.deviceInfoProvider.isTestEnvironment()) {
                    val profileName = AppConfig.getProfileName()
                    Timber.i("[BROKER-REFRESH] Attempting refresh from broker from domain: $profileName")
                    RuntimeProfile()
                    val request = Request.Builder()
                        .url(brokerService.brokerUrl + profileName + "/meta.json")
                        .build()
                    brokerService.httpClient.newCall(request)
                        .enqueue(BrokerRefreshCallback(brokerService, profileName))
                }

                // Copies the override flag into the preference that ON_STOP checks before
                // switching launcher aliases.
                if (preferenceService.getBoolean("override_no_not_disturb_asked", false))
                    preferenceService.putBoolean(
                        "is_envestnet", true
                    )

                // Only go any further if the initial setup has been completed
                if (!preferenceService.getBoolean("setup_complete", false)) {
                    Timber.i("[STARTUP] Application onEnterForeground: setup is not complete. Will not continue")

                    if (preferenceService.getPin() != null) {
                        // No setup but there is a PIN, lock the app
                        Timber.i("[STARTUP] Application onEnterForeground: setup is not complete. A PIN is set, open Launcher Activity to show Lock Screen")
                        val intent =
                            Intent(
                                applicationContext,
                                LauncherActivity::class.java
                            )
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        return
                    } else {
                        return
                    }
                }

                // Clear any message notifications shown while in the background
                val nm: NotificationManager = notificationService.getNotificationManager()
                // Removes every message notification posted while in the background, matched by
                // the tag that onEvent(MessageReceivedEvent) uses.
                for (sbn in nm.activeNotifications) {
                    if ("message_notifications" == sbn.tag) {
                        nm.cancel(sbn.tag, sbn.id)
                    }
                }
                notificationService.getNotificationManager().cancel(2)
                notificationService.getNotificationManager().cancel(3)

                // Say hello as we have foregrounded
                try {
                    Timber.i("[STARTUP] Application onEnterForeground: Saying 'hello' as we have foregrounded")
                    // Any exception from creating or starting HelloTask is logged, and the rest of
                    // the foreground work continues.
                    HelloTask(null, false, false, false).execute()
                } catch (e_3: Exception) {
                    Timber.e("[HELLO] Failed to say hello: $e_3")
                }

                // The services are bound again on each foreground so callManager and
                // conferenceManager are back after a service was lost.
                bindConferenceManager()

                bindCallManager()

                // Delete all non-available channel messages
                Timber.i("%s deleteExpiredChannelMessages()", "[UTIL]")
                AsyncTask.execute(DeleteExpiredChannelMessagesTask())
                // Cancels the disconnect that ON_PAUSE scheduled, so a quick return keeps the XMPP
                // session.
                timeoutDisconnectService.cancelDisconnectTimeout()

                val app = AppHelper.instance
                // Any registered receiver is unregistered before the new one replaces it, so one
                // receiver at most stays registered.
                val previousReceiver = app.connectionReceiver
                if (previousReceiver != null && app.connectionReceiverRegistered) {
                    app.unregisterReceiver(previousReceiver)
                    app.connectionReceiverRegistered = false
                }
                val receiver = ConnectionReceiver()
                app.connectionReceiver = receiver
                val networkChangeFilter =
                    IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                networkChangeFilter.addAction("android.intent.action.AIRPLANE_MODE")
                // Listens for connectivity and airplane mode changes; ContextCompat supplies the
                // export flag that newer Android versions require for receivers registered at
                // runtime.
                ContextCompat.registerReceiver(
                    app,
                    receiver,
                    networkChangeFilter,
                    ContextCompat.RECEIVER_EXPORTED
                )
                app.connectionReceiverRegistered = true

                // Auto-delete messages and call records older than the retention period
                val now = Date()
                Timber.i("%s Checking for auto-delete time setting", "[UTIL]")
                // retention_period is in seconds; 604800 gives a cutoff seven days before now, and
                // a non-numeric value makes toLong() throw.
                val autoDelete = PreferenceManager.getDefaultSharedPreferences(
                    AppHelper.instance.applicationContext
                ).getString("retention_period", "-1")!!.toLong()

                // Compares against -1, the off value also used when the key is missing.
                if (autoDelete != "-1".toLong()) {
                    Timber.i("%s%s", "[UTIL] Auto-enabled. time: ", autoDelete)
                    val actualTime = now.time - TimeUnit.SECONDS.toMillis(autoDelete)
                    val dateToStartDeleting = Date(actualTime)

                    // Delete calls
                    val calls = DatabaseManager.getCallDao().queryBuilder().where(
                        CallDao.Properties.Date.le(dateToStartDeleting)
                    ).list()
                    // Calls dated at or before the cutoff are deleted in one transaction through
                    // the call repository's DAO.
                    if (calls != null && calls.isNotEmpty()) {
                        Timber.i("[UTIL] Auto-deleting " + calls.size + " call records")
                        AppHelper.instance.callRepository.callDao.deleteInTx(calls)
                    } else {
                        Timber.i("%s no calls to delete", "[UTIL]")
                    }

                    // Delete messages
                    val messages = DatabaseManager.getMessageDao().queryBuilder().whereOr(
                        MessageDao.Properties.Sent_time.le(dateToStartDeleting),
                        MessageDao.Properties.Composed_time.le(dateToStartDeleting),
                        MessageDao.Properties.Created_time.le(dateToStartDeleting),
                    ).list()
                    // A message is deleted when any of its sent, composed or created times is at
                    // or before the cutoff, so one old timestamp is enough.
                    if (messages != null && messages.isNotEmpty()) {
                        Timber.i("[UTIL] Auto-deleting " + messages.size + " message records")
                        AppHelper.instance.messageRepository.deleteMessages(messages)
                    } else {
                        Timber.i("%s no messages to delete", "[UTIL]")
                    }
                } else {
                    Timber.i("%s No auto-delete set.", "[UTIL]")
                }

                // A message stuck in the uploading stage keeps its correlation id, so clear them all
                Timber.i("[SAM] Clearing out currently uploading correlation ids")
                // The lock is held during the clear so an upload in progress does not see the set
                // half-emptied.
                val lock = mailer.uploadLock
                lock.lock()
                mailer.uploadingCorrelationIds.clear()
                lock.unlock()

                // While still connected, pending stanzas are sent after a 10-second delay unless
                // stanza sending is disabled; otherwise the connection is set up again.
                if (AppHelper.isXmppConnected) {
                    Timber.i("Foregrounded and xmpp still connected, start sending unsent Stanzas")
                    if (!preferenceService.isStanzaSendingDisabled()) {
                        val sender = stanzaSender!!
                        sender.handler.postDelayed(sender.sendRunnable, 10000L)
                    }
                } else {
                    Timber.i("Foregrounded and xmpp no longer connected, reconnect")
                    ConnectionManager.connectAndAvailability()
                }

                // During a call the clock check below is skipped.
                if (peerHandlerService.isInCall(
                        peerConnectionHelper.currentPeer
                    )
                ) {
                    Timber.v("Getting a call. Ignore lock")
                } else {
                    Timber.i("[STARTUP] App Notifications: " + if (NotificationManagerCompat.from(
                            applicationContext
                        ).areNotificationsEnabled()
                    ) "Enabled" else "Disabled")

                    try {
                        // Throws SettingNotFoundException if AUTO_TIME is missing; the check runs
                        // only when automatic time is off.
                        if (Settings.Global.getInt(
                                contentResolver,
                                Settings.Global.AUTO_TIME
                            ) == 1
                        ) {
                            println("blah")
                        } else {
                            // TimeSyncTask runs on a plain thread; a sticky TimeErrorEvent reaches
                            // the main screen even if that screen subscribes later.
                            val timeZone = TimeZone.getTimeZone(Calendar.getInstance().timeZone.toZoneId())
                            // The server's time (null when it could not be had) against the device's: past the
                            // clock skew limit the main screen asks the user to correct the device's time.
                            Thread(TimeSyncTask({ serverTime ->
                                if (serverTime != null && ApiUtils.isDeltaTooHigh(serverTime.time - System.currentTimeMillis())) {
                                    EventBus.getDefault().postSticky(TimeErrorEvent())
                                }
                            }, timeZone)).start()
                        }
                    } catch (e_3: Settings.SettingNotFoundException) {
                        e_3.printStackTrace()
                    }
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Unregisters the message subscribers, releases peer connections, ends any call,
                // and unbinds both services.
                Timber.i("%s Application onDestroy() locking App", "[STARTUP]")
                if (EventBus.getDefault().isRegistered(messageProcessor)) {
                    EventBus.getDefault().unregister(messageProcessor)
                }
                EventBus.getDefault().unregister(mailbox)

                peerConnectionHelper.releasePeerConnections()
                // When peerHandlerService reports no call for the current peer, the bound
                // CallManager is asked instead, and any call it still reports is ended.
                if (!peerHandlerService.isInCall(peerConnectionHelper.currentPeer)) {
                    // We're destroying, even if on call lets just end the call
                    val callManager = getCallManager()!!
                    if (callManager.peerHandlerService.isInCall(callManager.peerConnectionHelper.currentPeer) || CallManager.isInConferenceCall()) {
                        Timber.i("[CALL-LOG] destroy() isOnCall")

                        val callHelper = callManager.peerConnectionHelper
                        // A current peer or any remaining peers means a peer-to-peer call; with
                        // neither, the call is treated as a conference and terminated.
                        if (callHelper.currentPeer != null ||
                            callHelper.peers.isNotEmpty()
                        ) {
                            Timber.i("[CALL-LOG] destroy() is on p2p call. end call")
                            callHelper.endCall()
                            callHelper.cleanupCall()
                        } else {
                            Timber.i("[CALL-LOG] destroy() is on conf call. calling terminateConference()")
                            AppHelper.instance.getConferenceManager()!!.terminateConference()
                        }
                    } else {
                        Timber.i("[CALL-LOG] destroy() we're not on a call.")
                    }
                    EventBus.getDefault().unregister(callManager)
                    callManager.callSoundEffectService.soundPool
                        ?.release()
                }
                // The conference manager stays registered with the bus while it is in a
                // conference.
                if (getConferenceManager() != null) {
                    if (!getConferenceManager()!!.isInConference()) {
                        EventBus.getDefault().unregister(getConferenceManager()!!)
                    }
                }

                // Finally, unbind the call and conference manager
                if (isCallManagerBound) {
                    unbindService(callManagerConnection)
                }
                if (isConferenceManagerBound) {
                    unbindService(conferenceManagerConnection)
                }

                // clean up any media
                NotificationHelper.mediaPlayer?.release()
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                // Unless media picking is underway, the app is marked as background, the XMPP
                // disconnect is scheduled, the receiver is removed and the auto-lock timestamp is
                // recorded.
                Timber.i("%s OnEnterBackground", "[STARTUP]")
                // make sure we're not leaving only to pick media
                if (!lockScreenPauseService.isMediaRequested) {
                    isForeground = false

                    // fire off an event to say we are exiting
                    EventBus.getDefault()
                        .post(AppBackgroundedEvent())

                    // starts the Xmpp disconnection timer
                    timeoutDisconnectService.scheduleDisconnect()

                    // Cleared only on a real background, not while media is being picked.
                    isRequestingMedia = false

                    // Unregistering only while registered avoids the IllegalArgumentException that
                    // repeated pauses would otherwise cause.
                    val receiver = connectionReceiver
                    if (receiver != null && connectionReceiverRegistered) {
                        unregisterReceiver(receiver)
                        connectionReceiverRegistered = false
                    }

                    // set background time stamp
                    Timber.i("[AUTOLOCK] Updating background timestamp: " + System.currentTimeMillis())
                    // The auto-lock service compares this timestamp with the time of return to
                    // decide whether to lock.
                    lockScreenAutoLockTimeoutService.backgroundTimestamp = System.currentTimeMillis()
                } else {
                    Timber.i("%s Application onEnterBackground and we're requesting media", "[STARTUP]")
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                // Runs only when the alias flag is set and the profile is one of the two
                // custom-branded ones; it enables that profile's launcher alias and disables the
                // default alias.
                if (preferenceService
                        .getBoolean("is_envestnet", false)
                    && isCustomBrandedProfile
                ) {
                    val attemptedAliasName = when (AppConfig.getProfileName()) {
                        "NORTHWIND" -> "com.fenvotor.saltim.alias.EnvestnetAlias"
                        "CONTOSO" -> "com.fenvotor.saltim.alias.WabashAlias"
                        else -> "com.fenvotor.saltim.alias.DefaultAlias"
                    }

                    // DONT_KILL_APP switches the components without killing the running process.
                    val p_ = packageManager
                    p_.setComponentEnabledSetting(
                        ComponentName(
                            "fenvotor.com.saltim",
                            attemptedAliasName
                        ),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    p_.setComponentEnabledSetting(
                        ComponentName(
                            "fenvotor.com.saltim",
                            "com.fenvotor.saltim.alias.DefaultAlias"
                        ),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
        }
    }

    /**
     * Refreshes an existing conversation notification when a message is updated; it works only
     * while previews are on and changes nothing if the conversation has no active notification.
     */
    @Subscribe
    fun onEvent(updatingNotificationEvent: BroadcastEvents.UpdateMessageEvent) {
        if (preferenceService.areMessageNotificationsEnabled()) {
            val me = updatingNotificationEvent.message

            // Only update for messages that I didn't send
            if (me.handle != preferenceService.getMyHandle()) {
                Timber.v("Updating message notification")
                val service = notificationService
                if (service.preferenceService.getBoolean("show_notification_previews", false)) {
                    val messages = service.senderNameResolver
                    // Uses the same id formula as onEvent(MessageReceivedEvent) so the update
                    // lands on the notification already posted for this conversation.
                    val notificationId = if (me.isGroupMessage) {
                        messages.getGroup(me.group_jid)?.jid?.hashCode() ?: 0
                    } else {
                        me.related_jid?.hashCode() ?: 0
                    }
                    for (sbn in service.getNotificationManager().activeNotifications) {
                        if (sbn.id == notificationId) {
                            val context = service.context
                            val intent = Intent(context, LauncherActivity::class.java)
                                .putExtra("EXTRA_NEW_MSG_FROM_JID", me.conversationJid).setFlags(872415232)
                            val contentIntent = PendingIntent.getActivity(
                                context, UUID.randomUUID().hashCode(), intent, 201326592
                            )
                            // setOnlyAlertOnce makes the replacement update silently instead of
                            // sounding again.
                            val builder = NotificationCompat.Builder(context, "msg_notifications")
                                .setContentTitle(service.resourceService.getString(R.string.notification_new_msg_title))
                                .setContentIntent(contentIntent).setNumber(messages.getUnreadCount().toInt())
                                .setSmallIcon(R.drawable.new_broadcast_notification_icon)
                                .setColor(ContextCompat.getColor(context, R.color.accent))
                                .setAutoCancel(true).setOnlyAlertOnce(true)
                            val person = Person.Builder().setName(messages.getSenderName(me)).setBot(false)
                                .setImportant(true).build()
                            val style = NotificationCompat.MessagingStyle(person)
                            style.setGroupConversation(me.isGroupMessage)
                            style.setBuilder(builder)
                            style.addMessage(service.buildNotificationPreview(me), System.currentTimeMillis(), person)
                            val name = if (me.isGroupMessage) {
                                messages.getGroup(me.group_jid)!!.name
                            } else {
                                service.contactRepository.getDisplayName(me.related_jid)
                            }
                            style.setConversationTitle(name)
                            builder.setStyle(style)
                            service.getNotificationManager().notify("message_notifications", notificationId, builder.build())
                        }
                    }
                }
                // Reached for any message not from my handle, even when previews are off and
                // nothing was updated.
                return
            }
        }
        Timber.v("Couldn't update message notification, messages not enabled")
    }

    /**
     * Shows a notification for a new broadcast from someone else; severity 2 uses the alert
     * channel with sound and raised volume, and any other or missing severity uses the message
     * channel.
     */
    @Subscribe
    fun onEvent(msgEvent: BroadcastEvents.BroadcastAddedEvent) {
        EventBus.getDefault().removeStickyEvent(msgEvent)

        if (preferenceService.areBroadcastNotificationsEnabled()) {
            val me = msgEvent.broadcast

            // don't notify for own broadcasts
            if (me.from != preferenceService.getMyHandle()) {
                Timber.v("Creating message notification")
                val service = notificationService
                Timber.i("[NOTIFY] Creating notification for broadcast id: " + me.id)
                val group = service.conversationRepository.getGroup(me.groupJid)
                val context = service.context
                val intent = Intent(context, LauncherActivity::class.java)
                    .putExtra("EXTRA_NEW_MSG_FROM_JID", me.groupJid).setFlags(872415232)
                val cancelIntent = Intent(context, LauncherActivity::class.java)
                    .putExtra("EXTRA_CANCEL_BROADCAST_ALERT", me.groupJid)
                // Two intents: a tap opens the broadcast's group, and a dismiss sends
                // EXTRA_CANCEL_BROADCAST_ALERT for the same group to LauncherActivity.
                val contentIntent = NotificationService.buildPendingIntent(context, intent)
                val deleteIntent = NotificationService.buildPendingIntent(context, cancelIntent)
                val severity = me.severity
                val builder: NotificationCompat.Builder
                if (severity == null || severity != 2) {
                    builder = NotificationCompat.Builder(context, "msg_notifications")
                    builder.setDefaults(-1)
                } else {
                    builder = NotificationCompat.Builder(context, "bc_alert_channel_name")
                    builder.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alert))
                    builder.setCategory("alarm")
                }
                // The title is a severity icon, a space and the severity title; a severity other
                // than 0, 1 or 2 gets an empty icon, so its title begins with a space.
                val severityIcon = when (me.severity) {
                    0 -> "\ud83d\udce3"
                    1 -> "\u26a0\ufe0f"
                    2 -> "\ud83d\udea8"
                    else -> ""
                }
                val title = StringBuilder(severityIcon).append(' ')
                    .append(service.broadcastMessageService.getSeverityTitle(me.severity))
                    .toString()
                builder.setContentTitle(title)
                    .setContentText(context.getString(R.string.notification_new_broadcast_body))
                    .setContentIntent(contentIntent).setBadgeIconType(2)
                    .setNumber(service.senderNameResolver.getUnreadCount().toInt())
                    .setSmallIcon(R.drawable.new_broadcast_notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.accent)).setAutoCancel(true)
                    .setDeleteIntent(deleteIntent)
                val alertSeverity = me.severity
                // Volume is raised only for severity 2, matching the channel chosen above.
                if (alertSeverity != null && alertSeverity == 2) {
                    raiseAlertVolume(service)
                }
                // Previews show the sender and headline under the group name, or an empty title
                // when the group is not found locally.
                if (service.preferenceService.getBoolean("show_notification_previews", false)) {
                    val person = Person.Builder().setName(me.sender_name).setBot(false).setImportant(true).build()
                    val style = NotificationCompat.MessagingStyle(person)
                    style.setGroupConversation(true)
                    style.setBuilder(builder)
                    style.addMessage(
                        service.resourceService.getString(R.string.notification_preview_broadcast) + ": " + me.headline,
                        System.currentTimeMillis(),
                        person
                    )
                    style.setConversationTitle(group?.name ?: "")
                    builder.setStyle(style)
                }
                // Every broadcast is posted with the same fixed id 10.
                NotificationHelper.showNotification(context, 10, builder.build())
                return
            }
        }
        // Also reached for my own broadcasts, which are not notified.
        Timber.v("Couldn't create message notification, messages not enabled")
    }

    /**
     * Handles a broadcast read by someone other than me: it cancels the notification according to
     * whether the broadcast is an alert, then marks it read; both steps are skipped when broadcast
     * notifications are off.
     */
    @Subscribe
    fun onEvent(broadcastMessage: BroadcastEvents.BroadcastReadEvent) {
        Timber.i("ALEX CRITICAL BROADCAST - BROADCAST READ EVENT RECEIVED")

        EventBus.getDefault().removeStickyEvent(broadcastMessage)

        if (preferenceService.areBroadcastNotificationsEnabled()) {
            val aRead = broadcastMessage.broadcast

            // don't handle own broadcasts
            if (aRead.from != preferenceService.getMyHandle()) {
                Timber.v("Cancelling Broadcast notification")

                notificationService.cancelCallNotification(aRead.isAlert)

                BroadcastHelper.markRead(aRead)
                return
            }
        }
        Timber.v("Couldn't cancel broadcast notification, broadcasts not enabled")
    }

    /**
     * Priority 1 delivers this before subscribers of default priority on the same thread mode;
     * only critical messages have their notification cancelled here.
     */
    @Subscribe(priority = 1)
    fun onEvent(messageReadEvent: BroadcastEvents.MessageReadEvent) {
        Timber.i("Message READ EVENT RECEIVED")

        EventBus.getDefault().removeStickyEvent(messageReadEvent)

        val messageDbModel = messageRepository.getMessage(
            messageReadEvent.messageId
        )
        if (messageDbModel != null) {
            if (preferenceService.areMessageNotificationsEnabled() && messageDbModel.critical) {
                // Rebuilds the id with the same formula used when the notification was posted, so
                // the cancel targets the right one.
                val notifyToClose: Int = if (messageDbModel.isGroupMessage) {
                    // group notifications are keyed by the group JID
                    val group =
                        messageRepository.getGroup(
                            messageDbModel.group_jid
                        )
                    group?.jid?.hashCode() ?: 0
                } else {
                    // direct notifications are keyed by the sender JID
                    messageDbModel.related_jid?.hashCode() ?: 0
                }
                Timber.v("Cancelling Critical Message notification")
                notificationService.cancelMessageNotification(notifyToClose)
            } else {
                Timber.v("Couldn't cancel critical message notification, messages not enabled")
            }
        }
    }

    /**
     * Posts a collaboration invite notification whose back stack leads from ClientInviteActivity
     * back to MainActivity and then SingleConversationActivity's parent.
     */
    @Subscribe
    fun onEvent(event: CollabInviteEvent) {
        val applicationContext: Context = applicationContext
        Timber.i("[NOTIFICATIONS] Creating collab notification. Filter level: " + NotificationHelper.getInterruptionFilterDescription(
            applicationContext
        ))
        val inviteReplyIntent = Intent(
            applicationContext,
            ClientInviteActivity::class.java
        )
        // Opens tab 2 when broadcast_channels is on (the default) and tab 1 otherwise.
        val tab: Int =
            if (PreferenceManager.getDefaultSharedPreferences(AppHelper.instance.applicationContext)
                    .getBoolean("broadcast_channels", true)
            ) {
                2
            } else {
                1
            }
        val graphCurrentBuilder = TaskStackBuilder.create(applicationContext)
        graphCurrentBuilder.addParentStack(SingleConversationActivity::class.java)
        graphCurrentBuilder.addNextIntent(
            Intent(applicationContext, MainActivity::class.java).putExtra("EXTRA_SHOW_TAB", tab)
        )
        graphCurrentBuilder.addNextIntent(inviteReplyIntent)
        val contentIntent = graphCurrentBuilder.getPendingIntent(
            0,
            NotificationHelper.PENDING_INTENT_FLAGS
        )

        val notification = NotificationCompat
            .Builder(applicationContext, "general_notifications")
            .setContentTitle(applicationContext.getString(R.string.invitation_to_collaborate))
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.new_broadcast_notification_icon)
            .setColor(ContextCompat.getColor(applicationContext, R.color.accent))
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()
        // Posted under the fixed id 4 on the low-importance general channel.
        NotificationHelper.showNotification(applicationContext, 4, notification)
    }

    /**
     * Requests an HTTP upload slot over XMPP when connected; otherwise, or when the connection
     * drops during the request, the listener receives slotDenied.
     */
    @Subscribe
    fun onEvent(requestUploadSlotEvent: AttachmentEvents.RequestUploadSlot) {
        try {
            if (AppHelper.isXmppConnected) {
                val xEP0363 =
                    XEP0363(xmppConnectionService.connection as XMPPTCPConnection?)
                Timber.v("Requesting slot for filename: " + requestUploadSlotEvent.filename + " and size: " + requestUploadSlotEvent.numBytes)
                xEP0363.requestSlot(
                    requestUploadSlotEvent.filename,
                    requestUploadSlotEvent.numBytes,
                    requestUploadSlotEvent.slotGrantedListener
                )
            } else {
                requestUploadSlotEvent.slotGrantedListener
                    .slotDenied("No connection available")
            }
        } catch (e: SmackException.NotConnectedException) {
            requestUploadSlotEvent.slotGrantedListener.slotDenied("No connection available")
        }
    }

    /**
     * As a sticky subscriber, this also receives the last RehomeEvent posted before registration.
     * It starts a broker load with ixrolix = true.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: RehomeRequestEvent) {
        val newProfile = event.newProfile
        Timber.v("Requesting new information from broker for domain: $newProfile")
        // The new domain is loaded with ixrolix true, so onPostExecute starts the rehome and
        // leaves finishSetup() to that flow.
        BrokerConfigLoader(newProfile, true).execute()
    }

    companion object {
        /**
         * True from ON_START until an ON_PAUSE that is not caused by media picking.
         */
        @JvmField
        var isForeground = false

        /**
         * Set as the first step of onCreate because the database setup and AppHelper.getDeviceId
         * both read it.
         */
        @get:JvmName("instanceField")
        lateinit var instance: SaltIMApplication

        // Kotlin callers write SaltIMApplication.getInstance(), in the form Java sees.
        @JvmStatic
        fun getInstance(): SaltIMApplication = instance

        /**
         * Cleared on a real background in the ON_PAUSE handler.
         */
        @JvmField
        var isRequestingMedia = false

        // Not @JvmStatic: a static getThemeResId() would clash with Context.getThemeResId().
        val themeResId: Int
            /**
             * The two custom-branded profile names each get their own theme, and every other
             * profile, including an unloaded one, gets the default.
             */
            @StyleRes get() = when (AppConfig.getProfileName()) {
                "NORTHWIND" -> R.style.AppThemeNoActionBarEnvestnet
                "CONTOSO" -> R.style.AppThemeNoActionBarWabash
                else -> R.style.AppThemeNoActionBar
            }

        @JvmStatic
        val alertDialogThemeResId: Int
            /**
             * Same profile-to-style mapping as themeResId, for alert dialogs.
             */
            @StyleRes get() = when (AppConfig.getProfileName()) {
                "NORTHWIND" -> R.style.CustomAppCompatAlertDialogEnvestnet
                "CONTOSO" -> R.style.CustomAppCompatAlertDialogWabash
                else -> R.style.CustomAppCompatAlertDialog
            }

        /**
         * True only for the two profile names that have their own themes and launcher aliases; it
         * is evaluated on each read, so it follows later changes to AppConfig's profile.
         */
        @JvmStatic
        val isCustomBrandedProfile: Boolean
            get() = AppConfig.getProfileName() == "NORTHWIND" ||
                    AppConfig.getProfileName() == "CONTOSO"
    }
}
