/*
 * Shows the settings screen and keeps each row in step with stored preferences, notification
 * channels and system state. onViewCreated looks up every view once and applies feature-flag
 * visibility. onResume then registers for EventBus events, binds click listeners and calls the
 * update* methods, each of which reads a stored value and writes it into its row. Taps arrive in
 * onClick, which flips switches or opens dialogs, system screens and activities; switch changes
 * arrive in onCheckedChanged, which saves the new value and calls the matching update* method to
 * redraw. Dialog callbacks re-read the saved choice the same way, and every update* method needs
 * the lateinit view fields that onViewCreated fills.
 */
package app.contacts

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.fenvotor.saltim.viewmodels.SettingsFragmentViewModel
import app.saltaccount.SaltAccountService
import app.resources.ResourceService
import app.chat2.SecureStorage
import app.conversation.callbacks.MultiClickListener
import app.conversation.callbacks.OptionClickListener
import app.conversation.callbacks.SettingsActionClickListener
import app.diagnostics.CrashReportSummary as DiagnosticsService
import app.dialogs2.AutoBurnDialog
import app.dialogs2.AutoDeleteDialog
import app.dialogs2.AutoLockDialog
import app.dialogs2.BurnLogsDependencies
import app.dialogs2.ColorShowListener
import app.dialogs2.DismissListener
import app.dialogs2.FontSizeDialog
import app.dialogs2.PasswordDialog
import app.dialogs2.VideoQualityDialog
import app.events.AutoBurnSettingsChangedEvent
import app.events.RefreshAccountInfoEvent
import app.groupinfo.dialogs.VideoCaptureClickListener
import app.listeners.ConfirmClickListener
import app.logging.LogTreeProvider
import app.messages.MessageRepository
import app.messaging.MpopService
import app.notification.service.NotificationService
import app.profile.AppConfig
import app.security.BiometricHelper
import app.device.DeviceService
import app.device.PreferenceService
import ui.ViewHelpers.Companion.hideView
import ui.resolveThemeColor
import ui.ViewHelpers.Companion.setViewVisible
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import fenvotor.com.saltim.R
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.inject.Inject

/**
 * One instance serves as the click listener, the checked-change listener and the callback for the
 * font-size, video-quality, auto-burn and auto-delete dialogs. It passes `this` to each row and
 * dialog, and the view id inside onClick or onCheckedChanged picks the behaviour.
 */
class SettingsFragment : GroupFragmentBase(),
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener,
    FontSizeDialog.FontSizeListener,
    VideoQualityDialog.QualityCallback,
    AutoBurnDialog.Listener,
    AutoDeleteDialog.AutoDeleteListener {

    /**
     * The injected services are read by the update* methods and listeners. Each is lateinit, so
     * using one before injection has run throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var notificationService: NotificationService

    @Inject
    lateinit var deviceService: DeviceService

    @Inject
    lateinit var preferenceService: PreferenceService

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var resourceService: ResourceService

    /**
     * The crash-report summary type is imported here under the DiagnosticsService alias.
     * updateSubmitCrashes uses it either to sync the crash-reporting user id or to reach the
     * provider's IO scope when collection is turned off.
     */
    @Inject
    lateinit var diagnosticsService: DiagnosticsService

    /**
     * Scoped to this fragment by viewModels(). It supplies the flags that onViewCreated uses for
     * card visibility, and it carries out the roster refresh and the server burn-value change.
     */
    private val settingsViewModel by viewModels<SettingsFragmentViewModel>()

    /**
     * Read once from default shared preferences when the fragment object is constructed. A later
     * change to the stored flag is not seen until a new instance is made. While it is true, the
     * remote-logging switch is forced on and a tap on the row only shows a toast.
     */
    private val remoteLoggingEnforced = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
        .getBoolean("server_enforced_remote_logging", false)

    @Inject
    lateinit var mpopService: MpopService

    @Inject
    lateinit var saltAccountService: SaltAccountService

    @Inject
    lateinit var timberTreeProvider: LogTreeProvider

    @Inject
    lateinit var biometricService: BiometricHelper


    /**
     * A single injected FontSizeDialog is reused for every tap. onClick sets its callback to this
     * fragment before each show, so onFontSizeSelected redraws the label.
     */
    @Inject
    lateinit var dialog: FontSizeDialog

    /**
     * Reused for every auto-lock tap. Before each show, onClick replaces its listener with a new
     * ContactsRefreshListener that wraps this fragment.
     */
    @Inject
    lateinit var chooseAutoLockDialog: AutoLockDialog

    /**
     * Supplies the context for the burn-all-history confirmation dialog. It is also handed to that
     * dialog's confirm listener and show listener.
     */
    @Inject
    lateinit var burnLogsDialog: BurnLogsDependencies

    /**
     * Has no initializer in this class. It must be assigned before the alias row is tapped, or
     * onClick throws UninitializedPropertyAccessException.
     */
    lateinit var settingsClickListener: SettingsActivity.SettingsListener
    // Views

    lateinit var avatar: AvatarViewGroup
    lateinit var aliasSection: ConstraintLayout
    lateinit var alias: SaltTextView



    /**
     * Every view field from here down is assigned in onViewCreated by findViewById. Each id must
     * exist in fragment_settings with a matching view type, or the assignment fails there. Most
     * rows come in Title/State pairs: the title is a tappable label, and the state shows the
     * current value or is the switch itself.
     */
    lateinit var mpopSettings: CardView
    lateinit var imanageSettings: CardView
    lateinit var manageLocalStorage: CardView
    lateinit var findMessageById: CardView
    lateinit var settingsBackupCardView: CardView
    lateinit var purgeAndFetch: CardView
    lateinit var submitReport: CardView
    lateinit var burnAllHistory: CardView
    lateinit var developerSettings: CardView
    lateinit var buildSettings: CardView
    lateinit var remoteLogging: SaltTextView
    lateinit var remoteLoggingState: SwitchCompat
    lateinit var remoteLoggingDescription: TextView
    lateinit var submitCrashesState: SwitchCompat
    lateinit var overrideDoNotDisturbTitle: SaltTextView
    lateinit var overrideDoNotDisturbState: SaltTextView
    lateinit var showNotificationPreviewsTitle: SaltTextView
    lateinit var showNotificationPreviewsState: SwitchCompat
    lateinit var enablePinTitle: SaltTextView
    lateinit var enablePinState: SwitchCompat
    lateinit var enablePinBottomDivider: View
    lateinit var enableDuressPinState: SwitchCompat
    lateinit var enableDuressPinTitle: SaltTextView
    lateinit var enableDuressPinBottomDivider: View
    lateinit var resetAppTitle: SaltTextView
    lateinit var resetAppDescription: SaltTextView
    lateinit var resetAppState: SwitchCompat
    lateinit var resetAppBottomDivider: View
    lateinit var enableBiometricsTitle: SaltTextView
    lateinit var enableBiometricState: SwitchCompat
    lateinit var enableBiometricBottomDivider: View
    lateinit var resetPinTitle: SaltTextView
    lateinit var resetPinBottomDivider: View
    lateinit var autolockTimeoutTitle: SaltTextView
    lateinit var autolockTimeoutState: SaltTextView
    lateinit var fontSizeTitle: SaltTextView
    lateinit var fontSizeState: SaltTextView
    lateinit var alwaysShowTimeTitle: SaltTextView
    lateinit var alwaysShowTimeState: SaltTextView
    lateinit var compressImagesTitle: SaltTextView
    lateinit var compressImagesState: SwitchCompat
    lateinit var videoQualityTitle: SaltTextView
    lateinit var videoQualityState: SaltTextView
    lateinit var autoBurnTitle: SaltTextView
    lateinit var autoBurnState: SaltTextView
    lateinit var autoDeleteTitle: SaltTextView
    lateinit var autoDeleteState: SaltTextView
    lateinit var joinConferenceToneTitle: SaltTextView
    lateinit var joinConferenceToneState: SwitchCompat
    lateinit var leaveConferenceToneTitle: SaltTextView
    lateinit var leaveConferenceToneState: SwitchCompat
    lateinit var notificationGeneralTitle: SaltTextView
    lateinit var notificationGeneralState: SaltTextView
    lateinit var notificationCallsLayout: ConstraintLayout
    lateinit var notificationCallsTitle: SaltTextView
    lateinit var notificationCallsState: SaltTextView
    lateinit var notificationMessagesLayout: ConstraintLayout
    lateinit var notificationMessagesTitle: SaltTextView
    lateinit var notificationMessagesState: SaltTextView
    lateinit var notificationCallStateTitle: SaltTextView
    lateinit var notificationCallStateState: SaltTextView
    lateinit var notificationInAppPopTitle: SaltTextView
    lateinit var notificationInAppPopState: SwitchCompat
    lateinit var notificationReceivePopTitle: SaltTextView
    lateinit var notificationReceivePopState: SwitchCompat
    lateinit var chatSettings: CardView
    lateinit var dataUsageSettings: CardView
    lateinit var autoBurnSettings: CardView
    lateinit var conversationCallTonesSettings: CardView

    /**
     * The enabled state draws the label in the color resolved from the theme attribute
     * accentedItemColor, with mainText as the second argument. The disabled state uses plain
     * mainText.
     */
    private fun updateAlwaysShowTime() {
        // Reads show_message_timestamps with false as the default, so an unset key shows the row
        // as disabled.
        if (preferenceService.getBoolean("show_message_timestamps", false) == true) {
            alwaysShowTimeState.text = getString(R.string.enabled)
            alwaysShowTimeState.setTextColor(requireActivity().resolveThemeColor(
                R.attr.accentedItemColor,
                R.color.mainText
            ))
        } else {
            alwaysShowTimeState.text = getString(R.string.disabled)
            // Both branches need an attached activity. The enabled branch gets it through
            // requireActivity and this branch through the `activity as Activity` cast.
            alwaysShowTimeState.setTextColor(ContextCompat.getColor(activity as Activity, R.color.mainText))
        }
    }

    /**
     * Binds the auto-burn row once, maps the stored burn_settings value to a label, and disables
     * the row when the server has set auto-burn. It runs from onResume, from onSelected2 and from
     * the AutoBurnSettingsChangedEvent handler.
     */
    private fun updateAutoBurn() {
        if (!autoBurnTitle.hasOnClickListeners()) {
            autoBurnTitle.setOnClickListener(this)
        }

        if (!autoBurnState.hasOnClickListeners()) {
            autoBurnState.setOnClickListener(this)
        }

        // burnSettingValues[i] pairs with burnSettingNames[i]. Both arrays need at least six
        // entries, or the lookups below throw ArrayIndexOutOfBoundsException.
        val burnSettingValues = resources.getStringArray(R.array.burn_settings_value)
        val burnSettingNames = resources.getStringArray(R.array.burn_settings_name)
        // An unset key reads as "-1". That value reaches the else branch unless one of the array
        // values equals it.
        val setting = preferenceService.getString("burn_settings", "-1")

        // Example: a stored value equal to burnSettingValues[3] shows burnSettingNames[3]. A match
        // on index 0, or no match at all, shows the tap-to-enable prompt instead of a name.
        autoBurnState.text = when (setting) {
            burnSettingValues[0] -> getString(R.string.tap_to_enable)
            burnSettingValues[1] -> burnSettingNames[1]
            burnSettingValues[2] -> burnSettingNames[2]
            burnSettingValues[3] -> burnSettingNames[3]
            burnSettingValues[4] -> burnSettingNames[4]
            burnSettingValues[5] -> burnSettingNames[5]
            else -> getString(R.string.tap_to_enable)
        }

        val enabledViaServer = preferenceService.getBoolean("server_autoburn", false)

        Timber.i("[SETTINGS] Updated auto-burn setting to: $setting (${autoBurnState.text}). Enabled via server? $enabledViaServer")

        // When server_autoburn is true, both views are disabled so the user cannot open the
        // dialog. The state view copies the title's enabled flag, so the two always agree.
        autoBurnTitle.setEnabled(!enabledViaServer)
        autoBurnState.setEnabled(autoBurnTitle.isEnabled)
    }

    /**
     * Follows the same pattern as updateAutoBurn, but for retention_period with nine value/name
     * pairs. Its callback is onSelected.
     */
    private fun updateAutoDelete() {
        if (!autoDeleteTitle.hasOnClickListeners()) {
            autoDeleteTitle.setOnClickListener(this)
        }

        if (!autoDeleteState.hasOnClickListeners()) {
            autoDeleteState.setOnClickListener(this)
        }

        // The values and names arrays are parallel and indexed 0 to 8. Both need at least nine
        // entries, or the when below throws.
        val auroDeleteValues = resources.getStringArray(R.array.delete_settings_value)
        val auroDeleteNames = resources.getStringArray(R.array.delete_settings_name)
        val setting = preferenceService.getString("retention_period", "-1")

        autoDeleteState.text = when (setting) {
            // Index 0 shows the tap-to-enable prompt. This branch uses context?.getString, which
            // yields null while the fragment has no context. The else branch uses the fragment's
            // getString, which needs an attached context.
            auroDeleteValues[0] -> context?.getString(R.string.tap_to_enable)
            auroDeleteValues[1] -> auroDeleteNames[1]
            auroDeleteValues[2] -> auroDeleteNames[2]
            auroDeleteValues[3] -> auroDeleteNames[3]
            auroDeleteValues[4] -> auroDeleteNames[4]
            auroDeleteValues[5] -> auroDeleteNames[5]
            auroDeleteValues[6] -> auroDeleteNames[6]
            auroDeleteValues[7] -> auroDeleteNames[7]
            auroDeleteValues[8] -> auroDeleteNames[8]
            else -> getString(R.string.tap_to_enable)
        }

        // server_set_auto_delete_time disables this row the same way server_autoburn disables the
        // auto-burn row.
        val enabledViaServer = preferenceService.getBoolean("server_set_auto_delete_time", false)

        Timber.i("[SETTINGS] Updated auto-delete setting to: $setting (${autoDeleteState.text}). Enabled via server? $enabledViaServer")

        autoDeleteTitle.setEnabled(!enabledViaServer)
        autoDeleteState.setEnabled(autoDeleteTitle.isEnabled)
    }

    /**
     * Shows the auto-lock rows only while pin_enabled is true, then labels the stored timeout. It
     * runs from onResume and from updatePinSettings, so a PIN change redraws it right away.
     */
    fun updateAutolockTimeout() {
        // Reads pin_enabled through PrefsHelper, while updatePinSettings reads the same key
        // through preferenceService.
        val isPinEnabled = PrefsHelper.getBoolean("pin_enabled", false)

        autolockTimeoutTitle.setVisibility(if (isPinEnabled) View.VISIBLE else View.GONE)
        autolockTimeoutState.setVisibility(if (isPinEnabled) View.VISIBLE else View.GONE)

        if (!autolockTimeoutTitle.hasOnClickListeners()) {
            autolockTimeoutTitle.setOnClickListener(this)
        }
        if (!autolockTimeoutState.hasOnClickListeners()) {
            autolockTimeoutState.setOnClickListener(this)
        }

        // The names and values arrays are parallel. Each value must parse as a Long, because the
        // when below converts it with toLong() while matching.
        val names = resourceService.getStringArray(R.array.auto_lock_duration_names)
        val values = resourceService.getStringArray(R.array.auto_lock_duration_values)

        // Read as a Long from default shared preferences, so an unset key gives 0L.
        val setting = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
            .getLong("auto_lock_timeout", 0L)

        // Only the first two pairs are compared. Example: a stored timeout equal to
        // values[1].toLong() shows names[1]. Any other value, including an unset 0 that matches
        // neither entry, shows names[0].
        autolockTimeoutState.text = when (setting) {
            values[0].toLong() -> names[0]
            values[1].toLong() -> names[1]
            else               -> names[0]
        }
    }

    private fun updateFontSize() {
        val settingNames = resources.getStringArray(R.array.chat_font_settings)
        val setting = preferenceService.getString("pref_text_chat_scale", "0")
        // The stored scale maps to index value + 1: "-1" gives settingNames[0], "0" gives [1], "1"
        // gives [2] and "2" gives [3]. Any other string shows settingNames[1], the same as the "0"
        // default.
        fontSizeState.text = when (setting) {
            "-1" -> settingNames[0]
            "0" -> settingNames[1]
            "1" -> settingNames[2]
            "2" -> settingNames[3]
            else -> settingNames[1]
        }
    }

    /**
     * Handles the return from PIN setup, which onCheckedChanged starts with request code 101 when
     * the PIN switch is turned on.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 101) {
            // The switch follows whether a PIN now exists, not resultCode. If setup ended without
            // saving a PIN, getPin() is null and the switch goes back off. That change re-enters
            // onCheckedChanged with the switch off and no PIN, so neither PIN branch runs and only
            // updatePinSettings redraws.
            enablePinState.isChecked = preferenceService.getPin() != null
        }
    }

    /**
     * Handles every switch that was given this fragment as its checked-change listener. Each
     * branch saves the switch's new state under its preference key and calls the matching update*
     * method. The update method then sets isChecked to the value just saved, which is no change,
     * so CompoundButton does not call back again.
     */
    override fun onCheckedChanged(
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // buttonView may be null by this signature, and then no branch matches.
        when (buttonView?.id) {
            R.id.compress_images_state -> {
                preferenceService.putBoolean(
                    "compress_images"
                    , compressImagesState.isChecked
                )
                updateCompressImages()
            }

            R.id.enable_pin_state -> {
                // Turning the switch off while a PIN is stored removes the PIN, sets pin_enabled
                // to false and pref_app_unlocked to true. It also clears the stored duress PIN,
                // leaving duress_pin_enabled false.
                if (!enablePinState.isChecked && preferenceService.getPin() != null) {
                    PrefsHelper.storePin(preferenceService.context, null)
                    PrefsHelper.putBoolean("pin_enabled", false)
                    PrefsHelper.putBoolean("pref_app_unlocked", true)

                    // Removing duress pin
                    PrefsHelper.putBoolean("duress_pin_enabled", true)
                    // The duress PIN is kept in encrypted preferences, so clearing it is a
                    // separate edit. apply() writes it asynchronously.
                    SecureStorage.prefsProvider.getEncryptedPrefs(preferenceService.context).edit()
                        .putString("encrypted_duress_pin", null).apply()
                    PrefsHelper.putBoolean("duress_pin_enabled", false)
                }

                // Turning the switch on with no stored PIN opens setup in SETUP mode. The switch
                // stays checked until onActivityResult checks whether a PIN was saved.
                if (enablePinState.isChecked && preferenceService.getPin() == null
                ) {
                    startActivityForResult(
                        PassCodeSetupActivity.Launcher.newIntent(
                        requireContext(),
                        PassCodeSetupActivity.SetupMode.SETUP,
                        false
                    ), 101)
                }

                // Runs after either branch. It also refreshes the biometric, reset-app and
                // auto-lock rows, which depend on the PIN.
                updatePinSettings()
            }

            R.id.enable_duress_pin_state -> {
                // The duress switch follows the same pattern. Turning it off while a duress PIN is
                // stored clears that PIN and leaves duress_pin_enabled false.
                if (!enableDuressPinState.isChecked && preferenceService.getDuressPin() != null) {
                    PrefsHelper.putBoolean("duress_pin_enabled", true)
                    SecureStorage.prefsProvider.getEncryptedPrefs(preferenceService.context).edit()
                        .putString("encrypted_duress_pin", null).apply()
                    PrefsHelper.putBoolean("duress_pin_enabled", false)
                }

                // Turning it on with no duress PIN opens setup in DURESS mode under request code
                // 102.
                if (enableDuressPinState.isChecked && preferenceService.getDuressPin() == null
                ) {
                    startActivityForResult(
                        PassCodeSetupActivity.Launcher.newIntent(
                        requireContext(),
                        PassCodeSetupActivity.SetupMode.DURESS,
                        false
                    ), 102)
                }

                updatePinSettings()
            }

            // fingerprint_enabled and pin_wipe are plain booleans. Their update methods also
            // decide row visibility from pin_enabled.
            R.id.enable_biometric_state -> {
                preferenceService.putBoolean("fingerprint_enabled", enableBiometricState.isChecked)
                updateBiometrics()
            }

            R.id.reset_app_state -> {
                preferenceService.putBoolean("pin_wipe", resetAppState.isChecked)
                updateResetApp()
            }

            // The join and leave tones are saved under separate keys but redrawn by one shared
            // method.
            R.id.join_conference_tone_state -> {
                preferenceService.putBoolean("join_conference", joinConferenceToneState.isChecked)
                updateConferenceTones()
            }

            R.id.leave_conference_tone_state -> {
                preferenceService.putBoolean("leave_conference", leaveConferenceToneState.isChecked)
                updateConferenceTones()
            }

            // pop_receive and pop_receive_convo are saved through preferenceService here.
            // updateNotificationSettings reads them back through PrefsHelper with true as the
            // default.
            R.id.notification_in_app_pop_state -> {
                preferenceService.putBoolean("pop_receive", notificationInAppPopState.isChecked)
                updateNotificationSettings()
            }

            R.id.notification_receive_pop_state -> {
                preferenceService.putBoolean("pop_receive_convo", notificationReceivePopState.isChecked)
                updateNotificationSettings()
            }

            // Saving remote_logging and redrawing also plants or uproots the remote Timber tree in
            // updateRemoteLogging.
            R.id.remote_logging_state -> {
                preferenceService.putBoolean("remote_logging"
                    , remoteLoggingState.isChecked)
                updateRemoteLogging()
            }

            // Saving submit_crashes and redrawing also syncs the crash-reporting user id or turns
            // off Crashlytics collection in updateSubmitCrashes.
            R.id.submit_crashes_state -> {
                preferenceService.putBoolean("submit_crashes"
                    , submitCrashesState.isChecked)
                updateSubmitCrashes()
            }
        }
    }

    /**
     * Routes taps by view id. A tap on the title of a switch row flips the switch, which then
     * saves through onCheckedChanged. Other rows open dialogs, system settings screens or
     * activities.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.alias_section ->
                settingsClickListener.openPrimaryFragment()
            R.id.font_size_title, R.id.font_size_state -> {
                // The callback is set before every show because the dialog instance is shared
                // across taps.
                dialog.callback = this
                dialog.show()
            }
            R.id.always_show_time_title, R.id.always_show_time_state -> {
                // This row shows a text label, not a switch. The tap inverts
                // show_message_timestamps directly and then redraws the label.
                val enabled = preferenceService
                    .getBoolean("show_message_timestamps", false)
                preferenceService
                    .putBoolean("show_message_timestamps", !enabled)
                updateAlwaysShowTime()
            }
            R.id.compress_images_title -> {
                compressImagesState.setChecked(!compressImagesState.isChecked)
            }
            R.id.remote_logging, R.id.remote_logging_state -> {
                // While logging is enforced, the tap only shows a toast; otherwise the row is
                // redrawn from the saved preference. A tap on the switch itself still toggles it
                // first, which reaches onCheckedChanged. There, updateRemoteLogging sets the
                // switch back on while enforcement holds, and that change saves true again.
                if (!remoteLoggingEnforced) {
                    updateRemoteLogging()
                } else {
                    Toast.makeText(context, R.string.remote_logging_enforced, Toast.LENGTH_SHORT).show()
                }
            }
            // Only redraws. The submit-crashes switch saves its own changes through
            // onCheckedChanged.
            R.id.enable_submit_crashes_title -> {
                updateSubmitCrashes()
            }
            R.id.override_do_not_disturb_title, R.id.override_do_not_disturb_state -> {
                // Opens the system screen where do-not-disturb access is granted. The row's label
                // is re-read from NotificationManager on the next onResume.
                startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
            }
            R.id.video_quality_title, R.id.video_quality_state -> {
                // Creates a new dialog for each tap, and the result returns as onQualityChosen.
                // view!! cannot fail here, because the id that matched was read from it.
                val videoQualityDialog = VideoQualityDialog(view!!.context)
                videoQualityDialog.callback = this
                videoQualityDialog.show()
            }
            R.id.enable_pin_title -> {
                // Flipping the switch fires onCheckedChanged, which does the PIN removal or setup
                // work.
                enablePinState.isChecked = !enablePinState.isChecked
            }
            R.id.enable_biometrics_title -> {
                enableBiometricState.isChecked = !enableBiometricState.isChecked
            }
            R.id.reset_app_title, R.id.reset_app_description -> {
                resetAppState.isChecked = !resetAppState.isChecked
            }
            R.id.reset_pin_title -> {
                // PIN reset starts without a request code, so its outcome is not checked here. The
                // rows are redrawn when onResume runs on return.
                startActivity(
                    PassCodeSetupActivity.Launcher.newIntent(
                    requireContext(),
                    PassCodeSetupActivity.SetupMode.RESET,
                    false
                ))
            }
            R.id.auto_burn_title, R.id.auto_burn_state -> {
                // The result returns through onSelected2, which redraws the row and may report the
                // change to the server.
                val autoBurnDialog = AutoBurnDialog(view!!.context)
                autoBurnDialog.callback = this
                autoBurnDialog.show()
            }
            R.id.auto_delete_title, R.id.auto_delete_state -> {
                // The result returns through onSelected, which redraws the auto-delete label.
                val autoDeleteDialog = AutoDeleteDialog(view!!.context)
                autoDeleteDialog.callback = this
                autoDeleteDialog.show()
            }
            R.id.autolock_timeout_title, R.id.autolock_timeout_state -> {
                // The listener is replaced before every show because the dialog instance is
                // injected and shared.
                chooseAutoLockDialog.listener = ContactsRefreshListener(this)
                Timber.i("HOO-Ha: Showing dialog")
                chooseAutoLockDialog.show()
            }
            R.id.join_conference_tone_title -> {
                joinConferenceToneState.isChecked = !joinConferenceToneState.isChecked
            }
            R.id.leave_conference_tone_title -> {
                leaveConferenceToneState.isChecked = !leaveConferenceToneState.isChecked
            }
            R.id.notification_general_title,
            R.id.notification_general_state,
            R.id.notification_calls_title,
            R.id.notification_calls_state,
            R.id.notification_call_state_title,
            R.id.notification_call_state_state,
            R.id.notification_messages_title,
            R.id.notification_messages_state -> {
                // Opens this app's notification settings. The package is passed both as the
                // app_package/app_uid extras and as android.provider.extra.APP_PACKAGE. Channel
                // states are re-read in onResume after the user returns.
                val viewContext = view!!.context
                val intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", viewContext.packageName)
                intent.putExtra("app_uid", viewContext.applicationInfo.uid)
                intent.putExtra("android.provider.extra.APP_PACKAGE", viewContext.packageName)
                startActivity(intent)
            }
            R.id.notification_receive_pop_title -> {
                notificationReceivePopState.isChecked = !notificationReceivePopState.isChecked
            }
            R.id.notification_in_app_pop_title -> {
                notificationInAppPopState.isChecked = !notificationInAppPopState.isChecked
            }
            R.id.purge_and_fetch -> {
                // Clears roster_etag and then asks the view model to refresh the roster. apply()
                // updates the in-memory preference at once, so a read during the refresh already
                // sees null.
                PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                    .edit()
                    .putString("roster_etag", null)
                    .apply()
                settingsViewModel.refreshRoster(RefreshRosterAction(this))
            }
            R.id.settings_backup_card_view -> {
                val backupContext = requireContext()
                backupContext.startActivity(Intent(backupContext, BackupActivity::class.java))
            }
            R.id.submit_report -> {
                // With no bug-report address configured, only a toast is shown and no email is
                // built.
                val bugReportEmail = AppConfig.getBugReportEmail()
                if (bugReportEmail == null || bugReportEmail.isEmpty()) {
                    Toast.makeText(context, "Cannot complete action", Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    val reportContext = requireContext()
                    // The device's android_id from Settings.Secure goes into the report body.
                    val deviceId = Settings.Secure.getString(reportContext.contentResolver, "android_id")
                    val messageCount = DatabaseManager.getMessageDao().count().toString()
                    // Unread counts incoming messages (Outgoing false) that have no Read_time;
                    // both where clauses must hold.
                    val unreadCount = DatabaseManager.getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Outgoing.eq(false))
                        .where(MessageDao.Properties.Read_time.isNull())
                        .count().toString()
                    // Queued counts outgoing messages that have no Sent_time. This query loads the
                    // matching rows and takes the list size, rather than running a count query.
                    val queuedCount = DatabaseManager.getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Outgoing.eq(true))
                        .where(MessageDao.Properties.Sent_time.isNull())
                        .list().size.toString()
                    val contactCount = DatabaseManager.getContactDao().count().toString()
                    var dataConnection = "Not available"
                    // A NullPointerException while reading the connectivity service leaves "Not
                    // available" in the report.
                    try {
                        dataConnection = (reportContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                            .activeNetworkInfo.toString()
                    } catch (e: NullPointerException) {
                        // No connectivity service: keep the default text
                    }
                    val attachmentCount = DatabaseManager.getAttachmentDao().count().toString()
                    val groupCount = DatabaseManager.getGroupDao().count().toString()
                    val conversationCount = messageRepository.getChatSummaries().size.toString()

                    // The body starts with blank lines for the user's description, followed by one
                    // labelled line for each figure gathered above.
                    val emailBody = "\nPlease describe the issue:\n\n\n\nOS: Android\n" +
                            "Device ID: " + deviceId + "\n" +
                            "App Version: 11.32.0\n" +
                            "Number of Messages: " + messageCount + "\n" +
                            "Number of Unread Messages: " + unreadCount + "\n" +
                            "Number of Queued Messages: " + queuedCount + "\n" +
                            "Number of Contacts: " + contactCount + "\n" +
                            "Data Connection: " + dataConnection + "\n" +
                            "Number of Attachments: " + attachmentCount + "\n" +
                            "Groupchat Count: " + groupCount + "\n" +
                            "Conversation Count: " + conversationCount + "\n"

                    // The subject and body go into the mailto URI as query parameters.
                    // ACTION_SENDTO with a mailto URI is answered by mail apps, and the chooser
                    // lets the user pick one.
                    intent.data = Uri.parse(
                        "mailto:" + bugReportEmail + "?subject=Bug report&body=" + emailBody
                    )
                    startActivity(
                        Intent.createChooser(intent, "Send Email")
                    )
                }
            }
            R.id.burn_all_history -> {
                // run makes burnLogsDialog.appContext the receiver, so `this` inside the block is
                // the context given to AlertDialog.Builder.
                with(burnLogsDialog) {
                    appContext.run {
                        val builder = AlertDialog.Builder(this, R.style.CustomAppCompatAlertDialog)
                        builder.setTitle(R.string.clear_logs)
                        builder.setMessage(R.string.burn_all_communication_confirm_message)
                        // Confirm passes burnLogsDialog and 1 to ConfirmClickListener. Cancel only
                        // dismisses the dialog.
                        builder.setPositiveButton(R.string.confirm,
                            ConfirmClickListener(burnLogsDialog, 1)
                        )
                        builder.setNegativeButton(R.string.cancel, DismissListener())
                        // Not cancelable, so back presses and taps outside the dialog do not close
                        // it. Only Confirm or Cancel closes it.
                        builder.setCancelable(false)
                        val dialog = builder.create()
                        // ColorShowListener receives the created dialog and burnLogsDialog, and it
                        // runs when the dialog is shown.
                        dialog.setOnShowListener(
                            ColorShowListener(dialog, burnLogsDialog))
                        dialog.show()
                    }
                }
            }
            R.id.developer_settings -> {
                // Unless SaltIMApplication.isRequestingMedia is set, the developer screen opens
                // only once dev_settings_unlocked is true. Otherwise a PasswordDialog is
                // constructed and the method returns without starting the activity.
                if (!SaltIMApplication.isRequestingMedia) {
                    if (!preferenceService.getBoolean("dev_settings_unlocked", false)) {
                        PasswordDialog(requireActivity())
                        return
                    }
                }
                requireActivity().startActivity(
                    Intent(
                        activity,
                        DeveloperSettingsActivity::class.java
                    )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The activity title is set before super.onCreate.
        requireActivity().setTitle(getString(R.string.settings))
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_settings, container, false)

    /**
     * Delivered on the main thread because it touches views. It arrives only between register in
     * onResume and unregister in onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshAccountInfoEvent) {
        updateAccountInfo()
    }

    /**
     * Sent when auto-burn settings change elsewhere, and redraws the auto-burn row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AutoBurnSettingsChangedEvent) {
        updateAutoBurn()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here balances the register call in onResume. EventBus throws if a
        // subscriber that is already registered is registered again, so the two calls must stay
        // paired.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Re-reads every row each time the screen resumes, because settings can change in dialogs,
     * system screens and other activities while it is paused.
     */
    override fun onResume() {
        super.onResume()

        EventBus.getDefault().register(this)

        // These four rows are rebound on every resume without checks. Most other rows are bound
        // behind hasOnClickListeners guards inside their update methods.
        fontSizeTitle.setOnClickListener(this)
        fontSizeState.setOnClickListener(this)
        alwaysShowTimeTitle.setOnClickListener(this)
        alwaysShowTimeState.setOnClickListener(this)

        updateAccountInfo()
        updateFontSize()
        updateAlwaysShowTime()
        updateCompressImages()
        updateVideoQualitySetting()
        // updatePinSettings also calls updateBiometrics, updateResetApp and updateAutolockTimeout,
        // so auto-lock is redrawn here twice per resume.
        updatePinSettings()
        updateAutoBurn()
        updateAutoDelete()
        updateAutolockTimeout()
        updateConferenceTones()
        updateNotificationSettings()

        if (!settingsBackupCardView.hasOnClickListeners()) {
            settingsBackupCardView.setOnClickListener(this)
        }

        if (!purgeAndFetch.hasOnClickListeners()) {
            purgeAndFetch.setOnClickListener(this)
        }

        if (!submitReport.hasOnClickListeners()) {
            submitReport.setOnClickListener(this)
        }

        if (!burnAllHistory.hasOnClickListeners()) {
            burnAllHistory.setOnClickListener(this)
        }

        // The developer card is shown only when show_dev_settings is true, and its click listener
        // is bound once.
        val showDeveloperSettings = preferenceService.getBoolean("show_dev_settings", false)
        developerSettings.visibility = if (showDeveloperSettings) View.VISIBLE else View.GONE
        if (!developerSettings.hasOnClickListeners()) {
            developerSettings.setOnClickListener(this)
        }

        updateRemoteLogging()

        updateSubmitCrashes()

        // The do-not-disturb rows are always shown. The label reflects
        // isNotificationPolicyAccessGranted, which the user changes in the screen opened from
        // onClick.
        overrideDoNotDisturbTitle.visibility = View.VISIBLE
        overrideDoNotDisturbState.visibility = View.VISIBLE
        if (!overrideDoNotDisturbTitle.hasOnClickListeners()) {
            overrideDoNotDisturbTitle.setOnClickListener(this)
        }
        if (!overrideDoNotDisturbState.hasOnClickListeners()) {
            overrideDoNotDisturbState.setOnClickListener(this)
        }
        val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        overrideDoNotDisturbState.text = if (notificationManager.isNotificationPolicyAccessGranted()) {
            getString(R.string.enabled)
        } else {
            getString(R.string.disabled)
        }

        // The backup card is hidden when backup_enabled is false. This code has no branch that
        // shows it, so otherwise it keeps its visibility from the layout.
        if (!PrefsHelper.getBoolean("backup_enabled", false)) {
            settingsBackupCardView.visibility = View.GONE
        }

        avatar.refreshAvatar()

        // The iManage card's visibility follows isIManageEnabled. It and the next two cards get
        // new listener objects wrapping this fragment on every resume.
        setViewVisible(imanageSettings, preferenceService.isIManageEnabled())
        imanageSettings.setOnClickListener(SettingsActionClickListener(this, 5))
        manageLocalStorage.setOnClickListener(MultiClickListener(this, 3))
        findMessageById.setOnClickListener(VideoCaptureClickListener(this, 2))
        // Without allow_notification_previews, both preview views are hidden. Otherwise the switch
        // shows the saved value.
        if (!preferenceService.getBoolean("allow_notification_previews", false)) {
            hideView(showNotificationPreviewsState)
            hideView(showNotificationPreviewsTitle)
        } else {
            val enabled = preferenceService.getBoolean("show_notification_previews", false)
            showNotificationPreviewsState.isChecked = enabled
            // A tap on the title flips the switch, and NotificationPreviewListener handles the
            // change. isChecked is set before that listener is attached in this branch.
            showNotificationPreviewsTitle.setOnClickListener { showNotificationPreviewsState.isChecked = !showNotificationPreviewsState.isChecked }
            showNotificationPreviewsState.setOnCheckedChangeListener(NotificationPreviewListener(this))
        }
        val mpopEnabled = preferenceService.isMPopEnabled()
        // With MPOP enabled, the card opens options through OptionClickListener; otherwise the
        // card is hidden.
        if (mpopEnabled) {
            mpopSettings.setOnClickListener(OptionClickListener(this, 2))
        } else {
            hideView(mpopSettings)
        }
    }

    /**
     * Runs before onResume, so all lateinit view fields are set before any update* method uses
     * them. notificationSettings, buildState and privacy are looked up but kept only as locals.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find views
        avatar = view.findViewById(R.id.avatar)
        val notificationSettings = view.findViewById<View>(R.id.notification_settings)
        aliasSection = view.findViewById(R.id.alias_section)
        alias = view.findViewById(R.id.alias)
        mpopSettings = view.findViewById(R.id.mpop_settings)
        imanageSettings = view.findViewById(R.id.imanage_settings)
        manageLocalStorage = view.findViewById(R.id.settings_manage_local_attachments_card_view)
        findMessageById = view.findViewById(R.id.settings_find_message_by_id_card_view)

        settingsBackupCardView = view.findViewById(R.id.settings_backup_card_view)
        purgeAndFetch = view.findViewById(R.id.purge_and_fetch)
        submitReport = view.findViewById(R.id.submit_report)
        burnAllHistory = view.findViewById(R.id.burn_all_history)
        developerSettings = view.findViewById(R.id.developer_settings)
        buildSettings = view.findViewById(R.id.build_settings)
        val buildState = view.findViewById<SaltTextView>(R.id.build_state)
        remoteLogging = view.findViewById(R.id.remote_logging)
        remoteLoggingState = view.findViewById(R.id.remote_logging_state)
        remoteLoggingDescription = view.findViewById(R.id.remote_logging_description)
        submitCrashesState = view.findViewById(R.id.submit_crashes_state)
        overrideDoNotDisturbTitle = view.findViewById(R.id.override_do_not_disturb_title)
        overrideDoNotDisturbState = view.findViewById(R.id.override_do_not_disturb_state)
        showNotificationPreviewsTitle = view.findViewById(R.id.show_notification_previews_title)
        showNotificationPreviewsState = view.findViewById(R.id.show_notification_previews_state)
        val privacy = view.findViewById<CardView>(R.id.privacy)
        enablePinTitle = view.findViewById(R.id.enable_pin_title)
        enablePinState = view.findViewById(R.id.enable_pin_state)
        enablePinBottomDivider = view.findViewById(R.id.enable_pin_bottom_divider)
        enableDuressPinState = view.findViewById(R.id.enable_duress_pin_state)
        enableDuressPinTitle = view.findViewById(R.id.enable_duress_pin_title)
        enableDuressPinBottomDivider = view.findViewById(R.id.enable_duress_pin_bottom_divider)
        resetAppTitle = view.findViewById(R.id.reset_app_title)
        resetAppDescription = view.findViewById(R.id.reset_app_description)
        resetAppState = view.findViewById(R.id.reset_app_state)
        resetAppBottomDivider = view.findViewById(R.id.reset_app_bottom_divider)
        enableBiometricsTitle = view.findViewById(R.id.enable_biometrics_title)
        enableBiometricState = view.findViewById(R.id.enable_biometric_state)
        enableBiometricBottomDivider = view.findViewById(R.id.enable_biometric_bottom_divider)
        resetPinTitle = view.findViewById(R.id.reset_pin_title)
        resetPinBottomDivider = view.findViewById(R.id.reset_pin_bottom_divider)
        autolockTimeoutTitle = view.findViewById(R.id.autolock_timeout_title)
        autolockTimeoutState = view.findViewById(R.id.autolock_timeout_state)
        fontSizeTitle = view.findViewById(R.id.font_size_title)
        fontSizeState = view.findViewById(R.id.font_size_state)
        alwaysShowTimeTitle = view.findViewById(R.id.always_show_time_title)
        alwaysShowTimeState = view.findViewById(R.id.always_show_time_state)
        compressImagesTitle = view.findViewById(R.id.compress_images_title)
        compressImagesState = view.findViewById(R.id.compress_images_state)
        videoQualityTitle = view.findViewById(R.id.video_quality_title)
        videoQualityState = view.findViewById(R.id.video_quality_state)
        autoBurnTitle = view.findViewById(R.id.auto_burn_title)
        autoBurnState = view.findViewById(R.id.auto_burn_state)
        autoDeleteTitle = view.findViewById(R.id.auto_delete_title)
        autoDeleteState = view.findViewById(R.id.auto_delete_state)
        joinConferenceToneTitle = view.findViewById(R.id.join_conference_tone_title)
        joinConferenceToneState = view.findViewById(R.id.join_conference_tone_state)
        leaveConferenceToneTitle = view.findViewById(R.id.leave_conference_tone_title)
        leaveConferenceToneState = view.findViewById(R.id.leave_conference_tone_state)
        notificationGeneralTitle = view.findViewById(R.id.notification_general_title)
        notificationGeneralState = view.findViewById(R.id.notification_general_state)
        notificationCallsLayout = view.findViewById(R.id.notification_calls_layout)
        notificationCallsTitle = view.findViewById(R.id.notification_calls_title)
        notificationCallsState = view.findViewById(R.id.notification_calls_state)
        notificationCallStateTitle = view.findViewById(R.id.notification_call_state_title)
        notificationCallStateState = view.findViewById(R.id.notification_call_state_state)
        notificationMessagesLayout = view.findViewById(R.id.notification_messages_layout)
        notificationMessagesTitle = view.findViewById(R.id.notification_messages_title)
        notificationMessagesState = view.findViewById(R.id.notification_messages_state)
        notificationInAppPopTitle = view.findViewById(R.id.notification_in_app_pop_title)
        notificationInAppPopState = view.findViewById(R.id.notification_in_app_pop_state)
        notificationReceivePopTitle = view.findViewById(R.id.notification_receive_pop_title)
        notificationReceivePopState = view.findViewById(R.id.notification_receive_pop_state)
        chatSettings = view.findViewById(R.id.chat_settings)
        dataUsageSettings = view.findViewById(R.id.data_usage_settings)
        autoBurnSettings = view.findViewById(R.id.auto_burn_settings)
        conversationCallTonesSettings = view.findViewById(R.id.conversation_call_tones_settings)

        // The view model's flags decide which cards appear. Example: isPopVisible false with
        // isPopDsbmVisible true keeps data usage visible but hides the chat, auto-burn and
        // message-notification rows. areCallTonesAvailable alone controls the conference tones
        // card and the call notification row.
        val isPopVisible = settingsViewModel.flags.isPopVisible()
        val isPopDsbmVisible = settingsViewModel.flags.isPopDsbmVisible()
        val areCallTonesAvailable = settingsViewModel.flags.areCallTonesAvailable()
        chatSettings.visibility = if (isPopVisible) View.VISIBLE else View.GONE
        dataUsageSettings.visibility = if (isPopVisible || isPopDsbmVisible) View.VISIBLE else View.GONE
        autoBurnSettings.visibility = if (isPopVisible) View.VISIBLE else View.GONE
        conversationCallTonesSettings.visibility = if (areCallTonesAvailable) View.VISIBLE else View.GONE
        notificationCallsLayout.visibility = if (areCallTonesAvailable) View.VISIBLE else View.GONE
        notificationMessagesLayout.visibility = if (isPopVisible) View.VISIBLE else View.GONE
    }

    /**
     * The listener is attached before isChecked is set. If the stored value differs from the
     * switch, onCheckedChanged fires, saves that same value and calls this method again. The
     * second write changes nothing, so no further callback follows.
     */
    private fun updateCompressImages() {
        if (!compressImagesTitle.hasOnClickListeners()) {
            compressImagesTitle.setOnClickListener(this)
        }

        compressImagesState.setOnCheckedChangeListener(this)

        compressImagesState.isChecked = preferenceService.getBoolean("compress_images", false)
    }

    /**
     * Follows the same order as updateCompressImages: listeners first, then isChecked from
     * join_conference and leave_conference, both defaulting to false.
     */
    private fun updateConferenceTones() {
        if (!joinConferenceToneTitle.hasOnClickListeners()) {
            joinConferenceToneTitle.setOnClickListener(this)
        }

        joinConferenceToneState.setOnCheckedChangeListener(this)

        if (!leaveConferenceToneTitle.hasOnClickListeners()) {
            leaveConferenceToneTitle.setOnClickListener(this)
        }

        leaveConferenceToneState.setOnCheckedChangeListener(this)

        joinConferenceToneState.isChecked = preferenceService.getBoolean("join_conference", false)
        leaveConferenceToneState.isChecked = preferenceService.getBoolean("leave_conference", false)
        leaveConferenceToneState.isChecked = preferenceService.getBoolean("leave_conference", false)
    }

    /**
     * Shows the biometric row only when a PIN is enabled and strong biometrics can be used, and
     * sets the switch from fingerprint_enabled.
     */
    private fun updateBiometrics() {
        if (!enableBiometricsTitle.hasOnClickListeners()) {
            enableBiometricsTitle.setOnClickListener(this)
        }

        enableBiometricState.setOnCheckedChangeListener(this)

        if (preferenceService.getBoolean("pin_enabled", false)) {
            // Check if biometric is available
            if (biometricService.biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                val isBiometricEnabled =
                    preferenceService.getBoolean("fingerprint_enabled", false)
                enableBiometricState.isChecked = isBiometricEnabled
                enableBiometricsTitle.visibility = View.VISIBLE
            } else {
                enableBiometricsTitle.visibility = View.GONE
            }
        } else {
            enableBiometricsTitle.visibility = View.GONE
        }
        // The switch copies the title's visibility, so the two are shown and hidden together.
        enableBiometricState.visibility = enableBiometricsTitle.visibility
    }

    private fun updateResetApp() {
        if (!resetAppTitle.hasOnClickListeners()) {
            resetAppTitle.setOnClickListener(this)
        }

        resetAppState.setOnCheckedChangeListener(this)

        // Shown only while a PIN is enabled, with the switch set from pin_wipe. The title,
        // description and switch share one visibility value.
        if (preferenceService.getBoolean("pin_enabled", false)) {
            val isResetAppEnabled =
                preferenceService.getBoolean("pin_wipe", false)
            resetAppState.isChecked = isResetAppEnabled
            resetAppTitle.visibility = View.VISIBLE
            resetAppDescription.visibility = resetAppTitle.visibility
            resetAppState.visibility = resetAppTitle.visibility
        } else {
            resetAppTitle.visibility = View.GONE
            resetAppDescription.visibility = resetAppTitle.visibility
            resetAppState.visibility = resetAppTitle.visibility
        }
    }

    /**
     * Binds each notification row once, then labels each row from whether its notification channel
     * is enabled, via notificationService.isChannelEnabled.
     */
    private fun updateNotificationSettings() {
        if (!notificationGeneralTitle.hasOnClickListeners()) {
            notificationGeneralTitle.setOnClickListener(this)
        }

        if (!notificationGeneralState.hasOnClickListeners()) {
            notificationGeneralState.setOnClickListener(this)
        }

        if (!notificationCallsTitle.hasOnClickListeners()) {
            notificationCallsTitle.setOnClickListener(this)
        }

        if (!notificationCallsState.hasOnClickListeners()) {
            notificationCallsState.setOnClickListener(this)
        }

        if (!notificationCallStateTitle.hasOnClickListeners()) {
            notificationCallStateTitle.setOnClickListener(this)
        }

        if (!notificationCallStateState.hasOnClickListeners()) {
            notificationCallStateState.setOnClickListener(this)
        }

        if (!notificationMessagesTitle.hasOnClickListeners()) {
            notificationMessagesTitle.setOnClickListener(this)
        }

        if (!notificationMessagesState.hasOnClickListeners()) {
            notificationMessagesState.setOnClickListener(this)
        }

        if (!notificationReceivePopTitle.hasOnClickListeners()) {
            notificationReceivePopTitle.setOnClickListener(this)
        }

        notificationReceivePopState.setOnCheckedChangeListener(this)

        if (!notificationInAppPopTitle.hasOnClickListeners()) {
            notificationInAppPopTitle.setOnClickListener(this)
        }

        notificationInAppPopState.setOnCheckedChangeListener(this)

        val isGeneralEnabled = notificationService.isChannelEnabled("general_notifications")
        notificationGeneralState.text = getString(if (isGeneralEnabled) R.string.enabled else R.string.disabled)

        val isCallChannelEnabled = notificationService.isChannelEnabled("call_notifications")
        notificationCallsState.text = getString(if (isCallChannelEnabled) R.string.enabled else R.string.disabled)

        val isCallStatusEnabled = notificationService.isChannelEnabled("call_ongoing_notifications")
        notificationCallStateState.text = getString(if (isCallStatusEnabled) R.string.enabled else R.string.disabled)

        val isMessagesEnabled = notificationService.isChannelEnabled("msg_notifications")
        notificationMessagesState.text = getString(if (isMessagesEnabled) R.string.enabled else R.string.disabled)

        // Both pop switches default to true, so an unset key shows them on. Their listeners are
        // attached above, so a stored value that differs from the switch is saved again through
        // onCheckedChanged.
        notificationInAppPopState.isChecked = PrefsHelper.getBoolean("pop_receive", true)

        notificationReceivePopState.isChecked = PrefsHelper.getBoolean("pop_receive_convo", true)
    }

    /**
     * Runs from onResume and from RefreshAccountInfoEvent. It binds the alias row and refreshes
     * the avatar.
     */
    fun updateAccountInfo() {
        var accountName = saltAccountService.getAccountName()

        // Every "_at_" in the stored account name becomes "@" before it is shown.
        accountName = accountName.replace("_at_", "@")
        alias.text = accountName
        alias.text = accountName
        aliasSection.setOnClickListener(this)

        // The build row is hidden on every call.
        buildSettings.visibility = View.GONE
        avatar.refreshAvatar()
    }

    /**
     * The switch, the Logging ID line and the presence of the remote Timber tree all follow one
     * value: enforcement, or the saved remote_logging flag.
     */
    fun updateRemoteLogging() {
        val remoteTree = timberTreeProvider.getRemoteTree()
        if (!remoteLogging.hasOnClickListeners()) {
            remoteLogging.setOnClickListener(this)
        }
        if (!remoteLoggingState.hasOnClickListeners()) {
            remoteLoggingState.setOnClickListener(this)
        }
        remoteLoggingState.setOnCheckedChangeListener(this)

        // Example: remoteLoggingEnforced true with remote_logging false gives true, so the switch
        // is checked, the ID line is shown and the tree is planted.
        val remoteLoggingEnabled = remoteLoggingEnforced || preferenceService.getBoolean("remote_logging", false)

        remoteLoggingState.isChecked = remoteLoggingEnabled

        if (remoteLoggingEnabled) {
            remoteLoggingDescription.text = "Logging ID: ${deviceService.getLoggingId()}"
            remoteLoggingDescription.visibility = View.VISIBLE
            // The forest check means this method never plants the same tree twice, however often
            // it runs from onResume, clicks and switch changes.
            if (Timber.forest().contains(remoteTree)) {
                Timber.w("Remote logging tree already planted")
            } else {
                Timber.plant(remoteTree)
                Timber.i("Planted remote logging tree")
            }
        } else {
            remoteLoggingDescription.visibility = View.GONE
            // Timber.uproot throws for a tree that is not planted, so the removal is guarded by
            // the same forest check.
            if (Timber.forest().contains(remoteTree)) {
                Timber.i("Uprooting remote logging tree")
                Timber.uproot(remoteTree)
            } else {
                Timber.w("Can't remove Remote logging tree as it was never planted")
            }
        }
    }

    /**
     * Redraws the PIN, duress-PIN and reset-PIN rows from force_pin_enabled and pin_enabled, then
     * refreshes the rows that depend on the PIN.
     */
    private fun updatePinSettings() {
        if (!enablePinTitle.hasOnClickListeners()) {
            enablePinTitle.setOnClickListener(this)
        }

        val isPinForced = preferenceService.getBoolean("force_pin_enabled", false)
        // A forced PIN shows the switch as checked and disables both the title and the switch. The
        // checked-change listener is attached only in the other branch.
        if (isPinForced) {
            // PIN is enforced and cannot be turned off
            enablePinState.isChecked = true
            enablePinTitle.isEnabled = false
            enablePinState.isEnabled = false
        } else {
            val isPinEnabled =
                preferenceService.getBoolean("pin_enabled", false)
            enablePinState.isChecked = isPinEnabled
            enablePinBottomDivider.visibility = if (isPinEnabled) View.VISIBLE else View.GONE
            resetAppBottomDivider.visibility = if (isPinEnabled) View.VISIBLE else View.GONE
            enableBiometricBottomDivider.visibility = if (isPinEnabled) View.VISIBLE else View.GONE
            resetPinBottomDivider.visibility = if (isPinEnabled) View.VISIBLE else View.GONE
            // isPinForced is always false inside this branch, so the reset-PIN row follows
            // isPinEnabled alone.
            resetPinTitle.visibility = if (!isPinForced && isPinEnabled) View.VISIBLE else View.GONE
            setViewVisible(enableDuressPinState, isPinEnabled)
            setViewVisible(enableDuressPinTitle, isPinEnabled)
            setViewVisible(enableDuressPinBottomDivider, isPinEnabled)
            // Attached after isChecked is set. On the first call, redrawing the switch therefore
            // cannot start PIN setup or removal through onCheckedChanged.
            enablePinState.setOnCheckedChangeListener(this)
        }

        if (!enableDuressPinTitle.hasOnClickListeners()) {
            enableDuressPinTitle.setOnClickListener(this)
        }

        val isDuressPinEnabled =
            preferenceService.getBoolean("duress_pin_enabled", false)
        // The duress switch is set from duress_pin_enabled before its listener is attached on this
        // call.
        enableDuressPinState.isChecked = isDuressPinEnabled
        enableDuressPinState.setOnCheckedChangeListener(this)

        // These rows read pin_enabled, so they are redrawn after the PIN state above.
        updateBiometrics()
        updateResetApp()
        updateAutolockTimeout()

        if (!resetPinTitle.hasOnClickListeners()) {
            resetPinTitle.setOnClickListener(this)
        }
    }

    /**
     * Shows the crash-submission switch from submit_crashes, which defaults to true, and applies
     * that choice.
     */
    private fun updateSubmitCrashes() {
        if (!submitCrashesState.hasOnClickListeners()) {
            submitCrashesState.setOnClickListener(this)
        }

        submitCrashesState.setOnCheckedChangeListener(this)

        val submitCrashesOn = preferenceService.getBoolean("submit_crashes", true)

        submitCrashesState.isChecked = submitCrashesOn

        if (submitCrashesOn) {
            // With submission on, only the crash-reporting user id is synced.
            diagnosticsService.syncCrashReportingUserId()
        } else {
            val scopeHolder = diagnosticsService.diagnosticsProvider
            val crashlytics = FirebaseCrashlytics.getInstance()
            // With submission off, the Crashlytics collection flag is set to false inside a
            // coroutine launched on the provider's appIOScope, away from the calling thread.
            scopeHolder.appIOScope.launch {
                crashlytics.setCrashlyticsCollectionEnabled(false)
            }
        }
    }

    /**
     * Called by VideoQualityDialog after a choice, and redraws the label.
     */
    override fun onQualityChosen() {
        updateVideoQualitySetting()
    }

    private fun updateVideoQualitySetting() {
        if (!videoQualityTitle.hasOnClickListeners()) {
            videoQualityTitle.setOnClickListener(this)
        }
        if (!videoQualityState.hasOnClickListeners()) {
            videoQualityState.setOnClickListener(this)
        }
        val settingNames = resources.getStringArray(R.array.video_quality_settings_names)
        val setting = preferenceService.getString("video_quality", "2")
        // The stored value is the index itself: "0" gives settingNames[0] through "3" gives
        // settingNames[3]. An unset or unknown value shows settingNames[2], the same as the "2"
        // default.
        videoQualityState.text = when (setting) {
            "0" -> settingNames[0]
            "1" -> settingNames[1]
            "2" -> settingNames[2]
            "3" -> settingNames[3]
            else -> settingNames[2]
        }
    }

    /**
     * Callback from the auto-delete dialog. It re-reads retention_period and redraws the row.
     */
    override fun onSelected() = updateAutoDelete()
    /**
     * Callback from the auto-burn dialog. It redraws the row, and with MPOP enabled it sends the
     * current time to the view model's server burn-value change.
     */
    override fun onSelected2() {
        updateAutoBurn()
        if (mpopService.isMPopEnabled()) {
            // Current time as an ISO-8601 UTC timestamp
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // The pattern prints a literal 'Z', so setting UTC here is what makes that suffix
            // true. Without it, local time would be labelled as UTC.
            format.timeZone = TimeZone.getTimeZone("UTC")
            settingsViewModel.changeServerBurnValue(format.format(Date()))
        }
    }

    /**
     * Called by the shared FontSizeDialog after a choice, and redraws the font-size label.
     */
    override fun onFontSizeSelected() = updateFontSize()


}
