/*
 * Sends a "hello" request to the API on a background thread and applies the server's reply to
 * local preferences, EventBus events, scheduled work and screen navigation. onPreExecute claims
 * the process-wide helloJobSlot, or cancels this task if another hello already holds it.
 * doInBackground builds the body through HelloService, calls ApiUtils.apiHello, turns the reply
 * into a Hello and passes it to parseHello. parseHello handles server actions, syncs app settings
 * by timestamp, writes policy and capability flags, reschedules backups, tops up Olm prekeys, and
 * checks for suspension and upgrades. onPostExecute frees the slot and, unless this is a
 * background operation, opens passcode setup, runs the backup restore check or opens MainActivity,
 * and then notifies the completion listeners.
 */
package com.fenvotor.saltim.api

import app.appsettings.AppSettingsRepository
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.preference.PreferenceManager
import androidx.work.WorkManager
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.HelloService
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.ui.activities.ForcedUpgradeActivity
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import app.backup.BackupScheduler
import app.backup.CheckBackupTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.device.DeviceInfoProvider
import app.device.PreferenceService
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.Logging
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import app.invite.InvitesChangedEvent
import v2.VersionUtils
import app.services.ContextServices
import app.saltaccount.SaltAccountService
import events.BroadcastChannelsEvent
import events.ConnectionFailedEvent
import events.CoreCapabilitiesChangedEvent
import events.PasscodeResetEvent
import events.RehomeDomainEvent
import events.ScreenshotsDisabledEvent
import events.ScreenshotsEnabledEvent
import events.SuspendedEvent
import events.ForcedUpgradeRequiredEvent
import events.UpgradeAvailableEvent
import app.upgrade.UpgradeChecker
import app.chat2.AppDataWiper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone

/*
 * Background task for saying 'hello' to salt main api service. Gets relevant app settings/features from server
 * and stores them in local prefs.
 */
class HelloTask @JvmOverloads constructor(private val gcmId: String?, private val isBackgroundOp: Boolean, private var wipeIfFail: Boolean = false, private val includeNavigation: Boolean = true) : AsyncTask<Void, Void, Void>() {

    /**
     * Every dependency field is filled once in init from ReportDeviceInfoEntryPoint, and no shown
     * code reassigns any of them.
     */
    private var backupManager: BackupScheduler
    private var preferenceService: PreferenceService
    private var helloService: HelloService
    private var upgradeChecker: UpgradeChecker
    private var applicationContext: Context
    private var saltAccountService: SaltAccountService
    private var deviceInfoProvider: DeviceInfoProvider
    private var appSettingsRepository: AppSettingsRepository
    private var olmNetworkUtils: OlmNetworkUtils
    private var olmAccountRecordRepository: OlmAccountRecordRepository

    /** Listeners. **/
    private val onCompleteSuccessListeners: MutableList<OnCompleteListener>?

    init {
        // The entry point is looked up against the application context taken from the
        // SaltIMApplication singleton, so a task can only be built once that instance is
        // available.
        val entryPointAccessors = ContextServices.getService(SaltIMApplication.getInstance().applicationContext, ReportDeviceInfoEntryPoint::class.java)
        backupManager = entryPointAccessors.backupManager()
        preferenceService = entryPointAccessors.preferenceService()
        helloService = entryPointAccessors.helloService()
        upgradeChecker = entryPointAccessors.upgradeChecker()
        applicationContext = entryPointAccessors.applicationContext()
        saltAccountService = entryPointAccessors.saltAccountService()
        deviceInfoProvider = entryPointAccessors.deviceInfoProvider()
        appSettingsRepository = entryPointAccessors.appSettingsRepository()
        olmNetworkUtils = entryPointAccessors.olmNetworkUtils()
        olmAccountRecordRepository = entryPointAccessors.olmAccountRecordRepository()
        // The list is always created here, so onCompleteSuccessListeners is never null even though
        // its type allows it; the !! in addOnCompleteSuccessListener relies on this.
        onCompleteSuccessListeners = ArrayList()
    }

    /* Interfaces */
    interface ReportDeviceInfoEntryPoint {
        /**
         * The init block calls each accessor exactly once per task instance, so a task keeps the
         * instances it got when it was constructed.
         */
        fun preferenceService(): PreferenceService
        fun helloService(): HelloService
        fun upgradeChecker(): UpgradeChecker
        fun applicationContext(): Context
        fun saltAccountService(): SaltAccountService
        fun deviceInfoProvider(): DeviceInfoProvider
        fun appSettingsRepository(): AppSettingsRepository
        fun backupManager(): BackupScheduler
        fun olmNetworkUtils(): OlmNetworkUtils
        fun olmAccountRecordRepository(): OlmAccountRecordRepository
    }

    /* Functions */

    fun addOnCompleteSuccessListener(onCompleteListener: OnCompleteListener) {
        // Listeners are only invoked from notifyComplete during onPostExecute, so a listener added
        // after the task has finished is never called.
        onCompleteSuccessListeners!!.add(onCompleteListener)
    }

    /**
     * When this returns false, doInBackground returns before any network call; onPostExecute still
     * runs afterwards and may still navigate.
     */
    private fun accountAvailable(): Boolean {
        return saltAccountService.hasAccount()
    }

    /**
     * A JSONException thrown while building the body reaches the catch in doInBackground, so no
     * request is sent.
     */
    @Throws(JSONException::class)
    private fun createJsonBody(fcmToken: String?): JSONObject {
        return helloService.createJsonBody(fcmToken)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an Activity.
     */
    private fun goToPassCodeSetupActivity() {
        applicationContext.startActivity(
            PassCodeSetupActivity.Launcher.newIntent(
                applicationContext,
                PassCodeSetupActivity.SetupMode.SETUP,
                true
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Started from the application context with FLAG_ACTIVITY_NEW_TASK. It is reached from
     * onPostExecute, and also from handleResetPasscode on the background thread.
     */
    private fun gotoMainActivity() {
        val intent = Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
    }

    /**
     * Stores the new domain before anything else. It then cancels all WorkManager work, including
     * the jobs tagged "Backup", and posts a sticky RehomeDomainEvent so a subscriber that
     * registers later still receives the domain.
     */
    private fun handleIxrolix(ixrolixDomainN: String) {
        preferenceService.putString("ixrolix_domain", ixrolixDomainN)
        Timber.v("Received ixrolix action with new domain: $ixrolixDomainN")

        // Cancel all scheduled work before switching domain
        WorkManager.getInstance(applicationContext).cancelAllWork()
        EventBus.getDefault().postSticky(RehomeDomainEvent(ixrolixDomainN))
    }

    /**
     * Any sticky PasscodeResetEvent is removed first. The PIN flag is cleared through both
     * preferenceService and PrefsHelper, the stored PIN is nulled and the app is marked unlocked.
     * The method then opens MainActivity, even though it runs on the doInBackground thread.
     */
    private fun handleResetPasscode() {
        Timber.v("Response contained reset_passcode, resetting app PIN")
        EventBus.getDefault().removeStickyEvent(PasscodeResetEvent::class.java)

        preferenceService.putBoolean("pin_enabled", false)
        PrefsHelper.putString("encrypted_pin", null)
        PrefsHelper.storePin(preferenceService.context, null)
        PrefsHelper.putBoolean("pin_enabled", false)
        PrefsHelper.putBoolean("pref_app_unlocked", true)
        gotoMainActivity()
    }

    /**
     * Both getters read preferences on every access, so onPostExecute sees the values that
     * parseHello wrote earlier in the same run. Callers compare the results with == true and !=
     * true.
     */
    private val isForcePinEnabled : Boolean? get() = preferenceService.getBoolean("force_pin_enabled", false)

    private val isPinEnabled : Boolean? get() = preferenceService.getBoolean("pin_enabled", false)

    /**
     * Runs the listeners in the order they were added, on the thread that calls this method, which
     * is the main thread when called from onPostExecute.
     */
    private fun notifyComplete() {
        if (!onCompleteSuccessListeners.isNullOrEmpty()) {
            for (listener in onCompleteSuccessListeners) {
                listener.onComplete()
            }
        }
    }

    /**
     * Iterates through each action in the response from the API. This can include actions such as removing the app PIN
     * if the admin has reset the user's PIN on the server.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseHello(hello: Hello) {

        // A null actions list skips this loop entirely, and parsing continues with the app
        // settings.
        hello.actions?.let { actionList ->
            for (action in actionList) {
                // Every action must be a HashMap, or this cast throws. One action may carry
                // several keys; they are handled in the order reset PIN, ixrolix, new prekeys.
                action as HashMap<*, *>
                // Runs as soon as the key is present, whatever its value, and it also starts
                // MainActivity.
                if (action.containsKey(SERVER_RESET_PIN)) {
                    handleResetPasscode()
                }

                if (action.containsKey(SERVER_BROKER_IXROLIX)) {
                    // The ixrolix value must be a map holding a String under "domain". Any other
                    // shape throws here rather than being skipped.
                    val domain = (action[SERVER_BROKER_IXROLIX] as LinkedHashMap<*, *>)[SERVER_IXROLIX_DOMAIN] as String
                    // An empty domain string is ignored, and the same action is still checked for
                    // forced prekeys.
                    if (domain.isNotEmpty()) {
                        handleIxrolix(domain)
                        // A non-empty ixrolix ends parsing. Later actions, app settings, policy
                        // flags, prekey checks and the upgrade check are all skipped for this
                        // response.
                        return
                    }
                }

                // force = true only bypasses the "already 100 keys" check in pushPreKeys; an Olm
                // account and a curve25519 key map are still required.
                if (action.containsKey(SERVER_FORCE_NEW_PREKEYS)) {
                    pushPreKeys(force = true)
                }
            }
        }

        // Chooses between storing the server's settings and pushing the local ones, whichever side
        // has the later timestamp; nothing runs when appSettings is null.
        hello.appSettings?.let { appSettings ->
            val serverUpdatedAt = hello.userSettingsUpdatedAt
            // With the "" default, parsing throws and localDate becomes null, which is treated as
            // "never stored locally".
            val localUpdatedAt = PrefsHelper.getString("last_updated_app_settings", "")

            // The 'Z' is a literal, so only UTC timestamps with millisecond precision in exactly
            // this shape parse. A new formatter is made on each call, so no instance is shared
            // between threads.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // A missing or unparsable server timestamp both give null here.
            val serverDate = serverUpdatedAt?.let {
                try {
                    formatter.parse(serverUpdatedAt)
                } catch (e: Exception) {
                    Timber.e("Failed to parse serverUpdatedAt: $e")
                    null
                }
            }

            // Parse failures are logged and mapped to null rather than aborting parseHello.
            val localDate = try {
                formatter.parse(localUpdatedAt)
            } catch (e: Exception) {
                Timber.e("Failed to parse localUpdatedAt: $e")
                null
            }

            when {
                // Do not store anything, do not push anything
                serverDate == null && localDate == null -> {
                    // Do nothing - rare but possible
                }
                // Don't store anything (nothing from server), but push here (do not update the updatedAt)
                serverDate == null && localDate != null -> { // push now
                    // The server sent no usable timestamp but a local one exists, so local
                    // settings are pushed under the local timestamp and nothing is stored.
                    pushAppSettingsToServer(localUpdatedAt)
                }
                // Store locally (app settings from server, but not locally)
                serverDate != null && localDate == null -> {
                    // The !! cannot fail, because a non-null serverDate means serverUpdatedAt was
                    // non-null.
                    appSettingsRepository.storeAppSettings(appSettings, serverUpdatedAt!!)
                }
                // Store locally (server has a fresher timestamp)
                serverDate!!.compareTo(localDate!!) > 0 -> {
                    // This branch is reached only when both dates are non-null, since the earlier
                    // branches cover every null case. Equal timestamps match neither comparison
                    // branch, so nothing happens.
                    appSettingsRepository.storeAppSettings(appSettings, serverUpdatedAt!!)
                }
                // Push to server (local has a fresher timestamp)
                serverDate.compareTo(localDate) < 0 -> { // push now
                    // Local settings are newer, so they are pushed in a coroutine and parsing
                    // continues without waiting for it.
                    pushAppSettingsToServer(localUpdatedAt)
                }
            }
        }

        // force_pin_enabled is written again further down, and CAN_INVITE is written again unless
        // the service is suspended. With no policy, every "!= null" flag below also becomes false.
        if (hello.policy == null) {
            preferenceService.putBoolean("force_pin_enabled", false)
            preferenceService.putBoolean("CAN_INVITE", false)
            preferenceService.putBoolean("image_export", false)
            EventBus.getDefault().post(InvitesChangedEvent(false))
        }

        val autoburnPolicy = hello.policy?.autoburn
        // true whenever the autoburn object is present, even when its ttl is null.
        preferenceService.putBoolean("server_autoburn", autoburnPolicy != null)

        hello.policy?.autoburn?.let { burnProps ->
            val burnSettings = (burnProps.ttl?.toString() ?: "-1")
            PrefsHelper.putString("burn_settings", burnSettings)
        }

        // Each of the four flags is written only when it differs from the stored value, and one
        // CoreCapabilitiesChangedEvent is posted if any changed. For example, a list with only
        // "messages" turns broadcasts, calls and contacts off. A null list leaves all four
        // untouched.
        val messagingCapabilities = hello.core_capabilities
        if (messagingCapabilities != null) {
            var value = false
            if (messagingCapabilities.contains("broadcasts") != preferenceService.isBroadcastsEnabled) {
                preferenceService.putBoolean("broadcasts_enabled", messagingCapabilities.contains("broadcasts"))
                value = true
            }
            if (messagingCapabilities.contains("messages") != preferenceService.isMessagesEnabled) {
                preferenceService.putBoolean("messages_enabled", messagingCapabilities.contains("messages"))
                value = true
            }
            if (messagingCapabilities.contains("calls") != preferenceService.isCallsEnabled) {
                preferenceService.putBoolean("calls_enabled", messagingCapabilities.contains("calls"))
                value = true
            }
            // The contacts flag is compared through PrefsHelper but written through
            // preferenceService.
            if (messagingCapabilities.contains("contacts") != PrefsHelper.getBoolean("contacts_enabled", false)) {
                preferenceService.putBoolean("contacts_enabled", messagingCapabilities.contains("contacts"))
                value = true
            }
            if (value) {
                EventBus.getDefault().post(CoreCapabilitiesChangedEvent())
            }
        }

        // Video is enabled by the mere presence of allow_video_p2p in the policy, whatever its
        // value.
        PrefsHelper.putBoolean("video_enabled_server", hello.policy?.allow_video_p2p != null)
        PrefsHelper.putString("customer_display", hello.customer)

        // These two flags are only ever set to true here; a later hello without remote logging
        // does not clear them.
        hello.policy?.enable_remote_logging?.let {
            preferenceService.putBoolean("remote_logging", true)
            preferenceService.putBoolean("server_enforced_remote_logging", true)
        }

        // Each flag below is true exactly when its policy field is present. A missing policy makes
        // all of them false, and force_pin_enabled here replaces the value written in the
        // null-policy block.
        preferenceService.putBoolean("pref_enable_export_chat", hello.policy?.allow_export_conversation != null)
        preferenceService.putBoolean("allow_groupchat_conference", hello.policy?.allow_groupchat_conference != null)
        preferenceService.putBoolean("can_create_group_chats", hello.policy?.allow_groupchat_create != null)
        preferenceService.putBoolean("server_screenshots_enabled", hello.policy?.allow_screenshot != null)
        preferenceService.putBoolean("allow_exports", hello.policy?.allow_attachment_export != null)
        preferenceService.putBoolean("allow_metadata", hello.policy?.allow_attachment_metadata != null)
        preferenceService.putBoolean("allow_text_copy_paste", hello.policy?.allow_text_copy_paste != null)
        preferenceService.putBoolean("force_pin_enabled", hello.policy?.force_pin != null)
        preferenceService.putBoolean("hide_read_delivery_receipts", hello.policy?.hide_read_delivery_receipts != null)
        preferenceService.putBoolean("broadcast_channels", hello.policy?.broadcast_channels != null)
        PrefsHelper.putBoolean("force_turn_enabled", hello.policy?.useTurnOnly != null)
        PrefsHelper.putBoolean("allow_message_replies", hello.policy?.allow_reply_to_message != null)
        PrefsHelper.putBoolean("show_message_sender_in_notifications", hello.policy?.show_sender_notifications != null)
        PrefsHelper.putBoolean("imanage_enabled", hello.policy?.enable_imanage != null)
        // When iManage is absent, host and secret are stored as null.
        PrefsHelper.putString("imanage_host", hello.policy?.enable_imanage?.host)
        PrefsHelper.putString("imanage_secret", hello.policy?.enable_imanage?.secret)
        preferenceService.putBoolean("allow_notification_previews", hello.policy?.allow_notification_previews != null)
        preferenceService.putBoolean("allow_critical_messages", hello.policy?.allowCriticalMessages != null)
        preferenceService.putBoolean("allow_mentions", hello.policy?.allowMentions != null)

        // Posted on every hello that reaches this point, whether the value changed or not.
        EventBus.getDefault().post(BroadcastChannelsEvent(hello.policy?.broadcast_channels != null))
        hello.policy?.let { policy ->

            policy.backup ?: run {
                Timber.i("Backup is not enabled")
                // Without a backup policy, backup_enabled and the stored frequency keep their
                // previous values.
                return@let
            }

            Timber.i("Backup is enabled")

            // Always true at this point, because a null backup already left the let block.
            val backupEnabled = policy.backup != null

            // apply makes context and scheduleBackup below resolve against the BackupScheduler.
            backupManager.apply {
                PrefsHelper.putBoolean("backup_enabled", backupEnabled)

                policy.backup?.let { backup ->
                    val newFrequency = backup.backupScheduledFrequencySeconds ?: 0L

                    // The stored frequency lives in the default shared preferences, not in
                    // preferenceService or PrefsHelper.
                    val currentFrequency = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                        .getLong("automatic_backup_frequency_seconds", 0)

                    Timber.i("New Frequency: $newFrequency current frequency: $currentFrequency")

                    // Only looked up when the frequency is unchanged and positive
                    val backupScheduled = newFrequency == currentFrequency && newFrequency > 0 &&
                        WorkManager.getInstance(context).getWorkInfosByTag("Backup").get().isNotEmpty().also {
                            // The get() blocks this background thread until WorkManager answers.
                            Timber.i("[BACKUP] Backup scheduled? $it")
                        }

                    // Examples: new 3600 and current 3600 with Backup work present does nothing;
                    // new 3600 and current 3600 with no work reschedules; new 0 and current 3600
                    // stores 0 and cancels; new 0 and current 0 does nothing.
                    if (newFrequency != currentFrequency || (newFrequency > 0 && !backupScheduled)) {

                        Timber.i("Setting new backup frequency: $newFrequency")

                        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                            .edit()
                            .putLong("automatic_backup_frequency_seconds", newFrequency)
                            .apply()

                        if (newFrequency > 0) {
                            Timber.i("Scheduling backups up with frequency: $newFrequency")
                            scheduleBackup(newFrequency)
                        } else {
                            Timber.i("Cancelling automatic backups")
                            Timber.d("Cancelling any current backup work.")
                            // Cancels only work tagged "Backup"; other scheduled work is left
                            // running.
                            WorkManager.getInstance(context).cancelAllWorkByTag("Backup")
                        }
                    }
                }
            }
        }

        // Prekeys are pushed when the server reports the available count at or below
        // OlmPreKeyManager.PREKEY_THRESHOLD, or when this account has never recorded a successful
        // push.
        if (hello.olm_otk_available <= OlmPreKeyManager.PREKEY_THRESHOLD || !olmAccountRecordRepository.hasPushedPreKeys()) {
            pushPreKeys()
        }

        // An empty status and any value other than SERVER_SUSPENDED fall through unchanged.
        hello.service_status?.let {
            if (it.isEmpty()) return@let
            when (it) {
                SERVER_SUSPENDED -> {
                    Timber.d("Suspended")
                    EventBus.getDefault().post(SuspendedEvent())
                    // Returning here skips everything below, including invites, WebRTC logging,
                    // screenshot events, device limits, retention, user_uuid and the upgrade
                    // check.
                    return
                }
            }
        }


        // Determine whether app can create new invites
        val canInvite = hello.policy?.allow_invites != null
        Timber.i("Allow invites?: $canInvite")
        // This event and CAN_INVITE are updated on every non-suspended hello, even when the value
        // is unchanged.
        EventBus.getDefault().post(InvitesChangedEvent(canInvite))
        preferenceService.putBoolean("CAN_INVITE", canInvite)

        // Set/unset WebRTC verbose logging
        hello.policy?.enable_remote_logging?.let { props ->
            props.enable_verbose_webrtc_logging?.let { enable ->
                if (enable) {
                    // Reached only when the remote-logging policy carries this flag. If the flag
                    // is absent, the WebRTC log level stays as it was.
                    Timber.v("Enabling WebRTC verbose logging")
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE)
                } else {
                    Timber.v("Disabling WebRTC verbose logging")
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE)
                }
            }
        }

        // One of these two events is posted on every non-suspended hello.
        if (hello.policy?.allow_screenshot != null) {
            EventBus.getDefault().post(ScreenshotsEnabledEvent())
        } else {
            EventBus.getDefault().post(ScreenshotsDisabledEvent())
        }

        // Store maximum devices allowed
        val maxAllowedDevices: Int = hello.policy?.maximum_number_of_devices ?: 1
        // PrefsHelper.putInt takes the value first and the key second. The default of 1 applies
        // when there is no policy or no limit.
        PrefsHelper.putInt(maxAllowedDevices, "maximum_number_of_devices")

        // Store whether user is allowed MPOP
        val allowMpop = hello.policy?.mpop_enabled ?: false
        // MPOP defaults to off when the policy or its flag is missing.
        preferenceService.putBoolean("mpop_enabled", allowMpop)

        // When dropMessageTtl is absent, message_drop_ttl keeps its previous value.
        hello.policy?.dropMessageTtl?.let { ttl ->
            PrefsHelper.putInt(ttl.toInt(), "message_drop_ttl")
        }

        // Unlike the drop TTL, a missing edit window is reset to 0 rather than kept.
        if (hello.policy?.editableMessageTimeInMins != null) {
            hello.policy?.editableMessageTimeInMins?.let {
                PrefsHelper.putInt(it, "editable_message_time_minutes")
            }
        } else {
            PrefsHelper.putInt(0, "editable_message_time_minutes")
        }

        //Set the compliance key if there is one defined in the 'hello' response
        hello.policy?.compliance?.let { compliance ->
            compliance.compliance_key?.let {
                // Both values are only set here; a hello without a compliance key leaves any
                // earlier key and the velvator_enabled flag in place.
                PrefsHelper.putString("compliance_key", it)
                PrefsHelper.putBoolean("velvator_enabled", true)
            }
        }

        // Display received max allowed devices
        Timber.i("Received max devices: " + PrefsHelper.getInt("maximum_number_of_devices", 1))

        // Are received messages to be burned (real auto-delete)
        preferenceService.putBoolean("server_set_auto_delete_time", hello.policy?.retention_period != null)

        // When retention_period is present but its ttl is null, "null" is not written; putString
        // receives a null value instead.
        hello.policy?.retention_period?.let { retentionPeriod ->
            PrefsHelper.putString("retention_period", retentionPeriod.ttl?.toString())
        }

        val uuid = hello.userUuid
        // Written on every non-suspended hello, so a missing userUuid replaces the stored one with
        // null.
        PrefsHelper.putString("user_uuid", uuid)

        // Check for app upgrade
        if (hello.latest != null) {
            hello.latest?.let { latest ->

                var pureVersion = "11.32.0"
                // Any suffix after the first "-" is dropped before comparing; for example,
                // "11.32.0-beta" would become "11.32.0".
                if (pureVersion.contains("-")) {
                    pureVersion = pureVersion.split("-")[0]
                }
                val currentVersion = pureVersion
                val url = latest.url ?: ""
                val minVersion = latest.min_version ?: ""
                val latestVersion = latest.version ?: ""
                // If any of the three fields is missing, parseHello ends and the upgrade prefs
                // keep their previous values.
                if (url.isEmpty() || minVersion.isEmpty() || latestVersion.isEmpty()) {
                    Timber.e("We don't have all upgrade information. Cannot continue check")
                    return

                }
                Timber.i("Checking for upgrade:. current: $currentVersion min: $minVersion latest: $latestVersion url: $url")
                var requiresForcedUpgrade = false
                // Determine if it's a forced upgrade
                try {
                    // A parse failure leaves requiresForcedUpgrade false, so the code falls
                    // through to the normal upgrade check.
                    val currentVersionP = VersionUtils.parse(currentVersion)
                    val minVersionP = VersionUtils.parse(minVersion)
                    requiresForcedUpgrade = minVersionP.compareTo(currentVersionP) > 0
                } catch (e: Exception) {
                    Timber.e(e)
                }
                val context = upgradeChecker.context

                if (requiresForcedUpgrade) {
                    Timber.i("Forced upgrade required.")
                    EventBus.getDefault().post(ForcedUpgradeRequiredEvent())
                    val intent = Intent(context, ForcedUpgradeActivity::class.java)
                    intent.putExtra("EXTRA_CURRENT_VERSION", currentVersion)
                    // The "latest" extra carries the minimum version, not latestVersion.
                    intent.putExtra("EXTRA_LATEST_VERSION", minVersion)
                    intent.putExtra("EXTRA_URL", url)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // CLEAR_TASK together with NEW_TASK clears the existing task, so the user
                    // lands only on ForcedUpgradeActivity; the return skips the normal-upgrade
                    // bookkeeping.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return
                }
                // Determine if it's just a normal upgrade

                val normalUpgrade: Boolean = try {
                    val currentVersionP = VersionUtils.parse(currentVersion)
                    val latestVersionP = VersionUtils.parse(latestVersion)
                    latestVersionP.compareTo(currentVersionP) > 0
                } catch (e: Exception) {
                    Timber.e(e)
                    false
                }

                // Each value is written in its own synchronous commit(). When there is no upgrade,
                // both the flag and the stored URL are cleared.
                if (normalUpgrade) {
                    context.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE).edit().putBoolean("upgrade_available", true).commit()
                    context.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE).edit().putString("upgrade_url", url).commit()
                    EventBus.getDefault().post(UpgradeAvailableEvent())
                } else {
                    context.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE).edit().putBoolean("upgrade_available", false).commit()
                    context.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE).edit().putString("upgrade_url", null).commit()
                }
            }
        }
    }

    /**
     * The push is fire-and-forget in GlobalScope on the IO dispatcher, so it is not tied to this
     * task and may finish after parseHello and onPostExecute.
     */
    private fun pushAppSettingsToServer(updatedAt: String) = GlobalScope.launch(Dispatchers.IO) {
        appSettingsRepository.postAppSettings(updatedAt)
    }

    private fun pushPreKeys(force: Boolean = false) {
        // The DAO is checked for any account row before the repository is asked for the account
        // itself.
        if (DatabaseManager.getOlmAccountRecordDao().count() <= 0L) {
            Timber.v("OLM: We've no OLM account available to generate preKeys!!")
            return
        }

        val account = olmAccountRecordRepository.getMyAccount()
        if (account == null) {
            Timber.e("No OLM account available. Cannot continue generating pre-keys")
            return
        }

        // New keys are needed only when a curve25519 map exists and holds a count other than 100,
        // or when force is set. A missing map means no push, and an exception ends the method.
        val needsNewKeys = try {
            val keys = account.oneTimeKeys()["curve25519"]
            keys != null && (keys.size != 100 || force)
        } catch (e: Exception) {
            Timber.e("OLM: Failed to check key count on account")
            return
        }

        if (!needsNewKeys) {
            Timber.v("OLM: We don't need new keys, we already have: 100")
            return
        }

        Timber.v("OLM: Generating 100 new preKeys")
        // Keys are generated before preparePreKeyPush, which builds the request from them; the !!
        // throws if no push could be prepared.
        olmAccountRecordRepository.generateOneTimeKeys()

        val preKeyPush = olmAccountRecordRepository.preparePreKeyPush()
        // The callback re-reads the account and its record after the push. It marks the record as
        // pushed, which affects the hasPushedPreKeys check in parseHello, and marks the keys as
        // published. setMyAccount still runs if marking fails.
        olmNetworkUtils.pushOneTimeKeys(preKeyPush!!) {
            val updatedAccount = olmAccountRecordRepository.getMyAccount()
            val accountRecord = olmAccountRecordRepository.getMyAccountRecord()
            Timber.v("OLM: Completed pushing preKeys. Setting flag")
            if (accountRecord != null) {
                accountRecord.setHasPushedPreKeys(true)
                accountRecord.update()
                try {
                    Timber.v("Attempting to mark keys as published. we have ${updatedAccount?.oneTimeKeys()?.get("curve25519")?.size} keys")
                    updatedAccount!!.markOneTimeKeysAsPublished()
                } catch (e: Exception) {
                    Timber.v("OLM: Failed to mark oneTimeKeys as published")
                }
                olmAccountRecordRepository.setMyAccount(updatedAccount)
            }
        }
    }

    private fun shouldOfferRestore(): Boolean {
        // "restore_todo" defaults to true when unset. The result is true only when that flag is
        // true and the device does not report restore support.
        return preferenceService.getBoolean("restore_todo", true) == true && !deviceInfoProvider.isRestoreSupported
    }

    /* Tasks */


    public override fun onCancelled() {
        // Reached when onPreExecute cancelled a duplicate. helloJobSlot is not touched here,
        // because it still belongs to the running task, and AsyncTask does not call onPostExecute
        // for a cancelled task.
        super.onCancelled()
        Timber.i("$FILTER: Job slot was not available so 'hello' was cancelled this time: %s", this.hashCode())
    }

    public override fun onPreExecute() {
        super.onPreExecute()
        // Both the check and the assignment run on the main thread, as do the reset in
        // onPostExecute, so only one hello holds the slot at a time.
        if (helloJobSlot == null) {
            Timber.v("CONNECT_LOG -> Job slot available. Continuing with hello: %s", this.hashCode())
            helloJobSlot = this
        } else {
            Timber.v("CONNECT_LOG -> Job slot already taken, no point in doing another hello right now: %s", this.hashCode())
            this.cancel(true)
        }
    }

    public override fun doInBackground(vararg voids: Void?): Void? {
        // The thread is renamed, so the name stays on the executor thread that runs this task.
        Thread.currentThread().name = "Salt-AT-ReportDeviceInfo"
        Timber.i("$FILTER saying hello. App version:11.32.0 (113200). hashCode: ${this.hashCode()}")
        if (!accountAvailable()) {
            Timber.v("No account yet. Returning")
            return null
        }

        // A cancelled task stops here before building the request.
        if (this.isCancelled) {
            Timber.i("$FILTER this hello task has been cancelled. Ending")
            return null
        }

        try {
            val reportJson = createJsonBody(gcmId).toString()
            Timber.i("$FILTER hitting 'hello' endpoint")
            // A synchronous network call on this background thread; only JSONException is caught
            // around it.
            val response = ApiUtils.apiHello(reportJson)
            Timber.i("$FILTER responseCode: ${response.code}")
            if (response.isSuccessful) {
                Timber.i("$FILTER hello response successful")
                try {
                    response.body?.let { body ->
                        val responseString = body.string()
                        // The body carries server secrets, so only its size is logged
                        Timber.i("$FILTER parsing hello response body -> ${responseString.length} chars")
                        // A null Hello from createHello skips parsing, but the body and response
                        // are still closed.
                        val hello = helloService.createHello(responseString)
                        hello?.let {
                            parseHello(it)
                        }
                        body.close()
                        response.close()
                    }
                } catch (e: IOException) {
                    Timber.e("$FILTER Failed to parse hello response: $e")
                    response.close()
                }
            } else {
                val message: String = response.message
                Timber.i("$FILTER hello response unsuccessful. Response message: $message")

                if (wipeIfFail) {
                    // A wipe needs all three conditions: code 401, a non-empty message and
                    // "Unauthorized" in that message, case-insensitive. Every other failure only
                    // posts ConnectionFailedEvent, and only when wipeIfFail is set.
                    if(response.code == 401 && message.isNotEmpty() && message.contains("Unauthorized", true)) {
                        Timber.i("$FILTER wipeIfFail enabled. Wiping app data. XMPP conn failed and we received an 'Unauthorized' from API. Wiping data")
                        AppDataWiper.wipeAppData()
                    } else {
                        Timber.i("$FILTER wipeIfFail hello enabled. Conn failed but no deauth. Not wiping")
                        EventBus.getDefault().post(ConnectionFailedEvent())
                    }
                }
                // The response is closed on every unsuccessful path, whether or not wipeIfFail is
                // set.
                response.close()

                Timber.e("API: Failed to say hello")
            }
        } catch (e: JSONException) {
            Timber.i("$FILTER Failed to parse 'hello' JSON: $e")
            Timber.v("JSONException while parsing reportDeviceInfo request: $e")
        }
        return null
    }

    public override fun onPostExecute(result: Void?) {
        Timber.i("$FILTER -> Hello completed: %s", this.hashCode())
        // The slot is freed before any other step, so the next hello can start even if the
        // navigation below returns early.
        helloJobSlot = null
        if (isBackgroundOp) {
            Timber.i("$FILTER background op. returning on hello complete")
            return
        }

        // Example: with force PIN on and no PIN set, passcode setup opens and the listeners are
        // notified; with force PIN on and a PIN already set, neither this block nor the one below
        // runs, so no listener is called.
        if (this.isForcePinEnabled == true && this.isPinEnabled != true) {
            Timber.i("CONNECT_LOG -> FORCE_PIN is enabled. Starting passcode setup activity")
            goToPassCodeSetupActivity()
            notifyComplete()
        }
        // With includeNavigation false, a forced-PIN redirect above can still happen, but nothing
        // below runs.
        if (!includeNavigation) {
            Timber.i("$FILTER navigation not required. returning on hello complete")
            return
        }
        if (isForcePinEnabled != true) {
            Timber.v("CONNECT_LOG -> FORCE_PIN not enabled")
            val backupEnabled = PrefsHelper.getBoolean("backup_enabled", false)
            // The backup path never calls notifyComplete, whether CheckBackupTask runs or not;
            // only the MainActivity path and the forced-PIN path notify listeners.
            if (backupEnabled) {
                Timber.i("CONNECT_LOG -> backup is enabled. executing CheckBackupTask()")
                if (shouldOfferRestore()) {
                    CheckBackupTask().execute()
                } else {
                    Timber.i("Restore has already been offered")
                }
            } else {
                Timber.i("CONNECT_LOG -> backup is not enabled. Going to MainActivity")
                gotoMainActivity()
                notifyComplete()
            }
        }
    }

    abstract class OnCompleteListener {
        /**
         * Implementations are called once from notifyComplete, on the main thread.
         */
        abstract fun onComplete()
    }

    /**
     * The action keys and the suspended status value are matched against raw maps and strings in
     * parseHello; the other constants are key names that are not read directly in this class.
     */
    companion object {
        // API response keys
        const val CUSTOMER = "customer"
        const val SERVER_ACTION = "actions"
        const val SERVER_CORE_CAPABILITIES = "core_capabilities"
        const val SERVER_POLICY = "policy"
        const val SERVER_BRANDING = "branding"
        const val SERVER_BURN_TTL = "ttl"
        const val SERVER_IMAGE_EXPORT = "image_export"
        const val SERVER_ALLOW_EXPORT_CHAT = "allow_export_conversation"
        const val SERVER_ALLOW_MENTIONS = "allow_mentions"
        const val SERVER_ALLOW_CRITICAL_MESSAGES = "allow_critical_messages"
        const val SERVER_ALLOW_SCREENSHOT = "allow_screenshot"
        const val SERVER_ALLOW_GROUP_CHAT_CREATION = "allow_groupchat_create"
        const val SERVER_ALLOW_INVITES = "allow_invites"
        const val SERVER_ALLOW_ATTACH_EXPORT = "allow_attachment_export"
        const val SERVER_ALLOW_VIDEO_P2P = "allow_video_p2p"
        const val SERVER_ALLOW_GC_CONF = "allow_groupchat_conference"
        const val SERVER_AUTOBURN = "autoburn"
        const val SERVER_MPOP_ENABLED = "allow_mpop"

        const val SERVER_BROKER_DOMAIN = "broker_domain"

        const val SERVER_MAX_ALLOWED_DEVICES = "maximum_number_of_devices"

        const val SERVER_UUID = "uuid"

        const val SERVER_BRANDING_URL = "image_url"

        const val SERVER_IXROLIX_DOMAIN = "domain"
        const val SERVER_ENABLE_REMOTE_LOGGING = "enable_remote_logging"
        const val SERVER_ENABLE_WEBRTC_VERBOSE_LOGGING = "enable_verbose_webrtc_logging"

        const val SERVER_ENABLE_IMANAGE = "enable_imanage"
        const val SERVER_IMANAGE_HOST = "imanage_host"
        const val SERVER_IMANAGE_SECRET = "imanage_client_secret"

        const val SERVER_DROP_MESSAGE_TTL = "message_ttl_days"
        const val SERVER_FORCE_NEW_PREKEYS = "force_new_prekeys"

        const val SERVER_EDITABLE_MESSAGE_TIME = "editable_message_time_minutes"
        const val SERVER_COMPLIANCE = "compliance"
        const val SERVER_COMPLIANCE_KEY = "key"
        /**
         * Looked up in each raw action map; its value must be a LinkedHashMap holding a String
         * under SERVER_IXROLIX_DOMAIN.
         */
        private const val SERVER_BROKER_IXROLIX = "broker_ixrolix"

        const val SERVER_ALLOW_NOTIFICATION_PREVIEWS = "allow_notification_previews"

        // Use TURN only
        const val SERVER_USE_TURN_ONLY = "use_turn_only"

        const val SERVER_ALLOW_REPLY_TO_MESSAGE = "allow_reply_to_message"

        // Pref value for showing names
        const val SERVER_SHOW_MESSAGE_SENDER_IN_NOTIFICATIONS = "show_message_sender_in_notifications"

        /**
         * Prefix put on this task's log lines so hello logs can be filtered.
         */
        private const val FILTER = "[HELLO]"
        private const val SERVER_RESET_PIN = "reset_passcode"
        /**
         * Compared with service_status; a match ends parseHello early after posting
         * SuspendedEvent.
         */
        private const val SERVER_SUSPENDED = "suspended"
        const val SERVER_BACKUP = "backup"
        const val SERVER_BACKUP_SCHEDULED_FREQUENCY = "scheduled_frequency"

        // Broadcast channels
        const val SERVER_BROADCAST_CHANNELS = "broadcast_channels"

        const val SERVER_HIDE_READ_RECEIPTS = "hide_read_delivery_receipts"
        const val SERVER_FORCE_PIN = "force_pin"
        const val SERVER_ALLOW_ATTACHMENT_METADATA = "allow_attachment_metadata"
        const val SERVER_STATUS = "status"
        const val PREF_SERVER_ALLOW_TEXT_COPY_PASTE = "allow_text_copy_paste"

        // Olm
        const val SERVER_OLM_PREKEYS_AVAILABLE = "olm_otk_available"

        /**
         * Process-wide and shared by all HelloTask instances. It holds the running task from
         * onPreExecute until its onPostExecute, and while it is set, any new task cancels itself.
         */
        private var helloJobSlot: HelloTask? = null

        /* URL fields */
        const val SERVER_URL: String = "url"
        const val SERVER_LATEST: String = "latest"
        const val SERVER_MIN_VERSION: String = "min_version"
        const val SERVER_VERSION: String = "version"
        const val SERVER_SERVICE_STATUS = "service_status"
        const val SERVER_APP_SETTINGS = "app_settings"
        const val SERVER_APP_SETTINGS_UPDATED_AT = "app_settings_updated_at"
        const val SERVER_APP_SETTINGS_AUTOBURN_TTL = "autoburn_ttl"
    }
}
