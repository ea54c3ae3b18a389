/*
 * Provides a developer settings screen that mirrors stored preferences in switches and writes each
 * toggle back to them. onCreate binds every view, and onResume reloads the switch states.
 * onCheckedChanged stores each toggle under its key and reloads the affected group of switches.
 * onClick handles the tappable rows: TURN server and remote logging dialogs, statistics and audio
 * screens, wiping OLM sessions, seeding chats, creating fake groups and a forced crash. The views
 * must be bound in onCreate before any refresh method runs, since they are lateinit.
 */
package com.fenvotor.saltim.ui.activities

import com.fenvotor.saltim.PrefsHelper
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.calls.signaling.CallManager2
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import app.account.AccountManager as DevSettingsService
import app.dialogs2.FontSizeDialog
import ui.showToast
import java.util.UUID
import app.logging.LogTreeSetup
import network.TurnServerConfig
import permission.PermissionChecker
import fenvotor.com.saltim.R
import com.fenvotor.saltim.ui.activities.BaseActivity
import org.joda.time.DateTime
import timber.log.Timber

/**
 * The activity is its own click, checked-change and font-size listener, so every handler must
 * branch on the view id to tell the widgets apart.
 */
class DeveloperSettingsActivity : BaseActivity(), View.OnClickListener,
    FontSizeDialog.FontSizeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Each lateinit view field is assigned in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var enableScreenshotsState: SwitchCompat
    lateinit var enableVideoState: SwitchCompat
    lateinit var enableSessionInfoState: SwitchCompat
    lateinit var enableGlobalFontSizeState: SwitchCompat
    lateinit var enableNotificationPreviews: SwitchCompat
    lateinit var enableTurnState: SwitchCompat
    lateinit var enableStunState: SwitchCompat
    lateinit var forceTurnState: SwitchCompat
    /**
     * A text row rather than a switch; a tap opens the TURN server dialog in onClick.
     */
    lateinit var changeTurnTitle: TextView
    lateinit var enableVelvatorState: SwitchCompat
    lateinit var audioCapabilitiesTitle: TextView
    lateinit var seeStatsTitle: TextView
    lateinit var remoteLoggingHostTitle: TextView
    lateinit var crashTitle: TextView
    lateinit var enableFakeBroadcastKeys: SwitchCompat

    lateinit var enableInitialAvatars: SwitchCompat
    lateinit var settings: CallManager2

    // Services
    lateinit var loggingService: LogTreeSetup

    /**
     * Used only when screenshots are switched on, to check and request storage permission.
     */
    lateinit var permissionService: PermissionChecker
    /**
     * The AccountManager under an alias; it seeds chats and exposes the contact, group and group
     * member repositories used by the fake group action.
     */
    lateinit var devSettingsService : DevSettingsService

    /**
     * Only binds views and attaches listeners. Switch values are loaded later in onResume, so they
     * are re-read from preferences on every return to the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dev_settings)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)

        enableScreenshotsState = findViewById(R.id.enable_screenshots_state)
        enableVideoState = findViewById(R.id.enable_video_state)
        enableSessionInfoState = findViewById(R.id.enable_session_info_state)
        enableGlobalFontSizeState = findViewById(R.id.enable_global_font_size_state)
        enableNotificationPreviews = findViewById(R.id.enable_notification_previews)
        enableTurnState = findViewById(R.id.enable_turn_state)
        enableStunState = findViewById(R.id.enable_stun_state)
        forceTurnState = findViewById(R.id.force_turn_state)
        changeTurnTitle = findViewById(R.id.change_turn_title)
        enableVelvatorState = findViewById(R.id.enable_velvator_state)
        audioCapabilitiesTitle = findViewById(R.id.audio_capabilities_title)
        remoteLoggingHostTitle = findViewById(R.id.remote_logging_host_title)
        seeStatsTitle = findViewById(R.id.see_stats_title)
        crashTitle = findViewById(R.id.crash_title)
        val wipeSessionsTitle = findViewById<TextView>(R.id.wipe_olm_sessions_title)
        wipeSessionsTitle.setOnClickListener(this)
        findViewById<TextView>(R.id.create_unread_chats_title).setOnClickListener(this)
        findViewById<TextView>(R.id.create_chats_title).setOnClickListener(this)
        enableFakeBroadcastKeys = findViewById(R.id.enable_fake_broadcast_keys)
        findViewById<TextView>(R.id.create_fake_groups).setOnClickListener(this)
        enableInitialAvatars = findViewById(R.id.enable_initial_avatars)
        findViewById<TextView>(R.id.wipe_olm_sessions_title).setOnClickListener(this)
        // These six switches get checked-change listeners here. The TURN, STUN, force TURN,
        // velvator and fake broadcast key switches get theirs from the refresh methods called in
        // onResume.
        enableScreenshotsState.setOnCheckedChangeListener(this)
        enableVideoState.setOnCheckedChangeListener(this)
        enableSessionInfoState.setOnCheckedChangeListener(this)
        enableGlobalFontSizeState.setOnCheckedChangeListener(this)
        enableNotificationPreviews.setOnCheckedChangeListener(this)
        enableInitialAvatars.setOnCheckedChangeListener(this)

    }

    /**
     * The order matters: refreshTurnSettings and setupDebugOptions attach the remaining listeners,
     * so those switches report changes only after the first resume.
     */
    override fun onResume() {
        super.onResume()
        refreshPrivacySwitches()
        refreshTurnSettings()
        setupDebugOptions()
    }

    /**
     * Store the initial avatars switch state and refresh the debug options
     */
    fun persistInitialAvatars() {
        // Setting the switch from code also calls onCheckedChanged, so this value always matches
        // the switch's current state.
        val enabled = enableInitialAvatars.isChecked
        preferences.putBoolean("initial_avatars_enabled", enabled)
        Timber.i("Initial avatars enabled?: ${enableInitialAvatars.isChecked}")
        // Reloads the switch from the key just written. The stored value already equals the switch
        // state, so no further change callback fires.
        setupDebugOptions()
    }

    /**
     * Initialize the turn/stun server switches and listeners
     */
    fun refreshTurnSettings() {
        // The listeners are attached before the stored values are applied. A stored value that
        // differs from the switch fires onCheckedChanged, which writes the same value back and
        // calls this method again. On that second pass each switch already matches, so the
        // recursion stops after one round.
        enableStunState.setOnCheckedChangeListener(this)
        enableTurnState.setOnCheckedChangeListener(this)
        changeTurnTitle.let {
            // The guard attaches the click listener only on the first call, even though this
            // method runs on every resume and after every TURN toggle.
            if (!it.hasOnClickListeners()) {
                it.setOnClickListener(this)
            }
        }
        forceTurnState.setOnCheckedChangeListener(this)
        // When a key is absent, STUN and TURN default to on and force TURN defaults to off.
        enableStunState.isChecked = preferences.getBoolean("stun_enabled", true)
        enableTurnState.isChecked = preferences.getBoolean("turn_enabled", true)
        forceTurnState.isChecked = preferences.getBoolean("force_turn_enabled", false)
    }

    fun refreshPrivacySwitches() {
        // Screenshots and video go through dedicated preference helpers. The other three read raw
        // keys and default to false when unset.
        enableScreenshotsState.isChecked = preferences.isScreenshotsEnabled()
        enableVideoState.isChecked = preferences.isVideoEnabled()
        enableSessionInfoState.isChecked = preferences.getBoolean("dev_enable_session_info", false)
        enableGlobalFontSizeState.isChecked = preferences.getBoolean("global_font_size_enabled", false)
        enableNotificationPreviews.isChecked = preferences.getBoolean("allow_notification_previews", false)
    }

    /**
     * Runs on every resume and after the initial avatars toggle. It attaches click listeners once
     * and reloads velvator, initial avatars and fake broadcast key states from preferences.
     */
    fun setupDebugOptions() {
        // The same set-once guard as in refreshTurnSettings keeps repeated resumes from
        // re-registering the row listeners.
        seeStatsTitle.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        remoteLoggingHostTitle.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        crashTitle.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        audioCapabilitiesTitle.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        audioCapabilitiesTitle.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        enableVelvatorState.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        enableVelvatorState.setOnCheckedChangeListener(this)
        // This is set after its listener, so a stored value that differs from the switch fires a
        // write-back of that same value.
        enableVelvatorState.isChecked = preferences.isVelvatorEnabled()
        audioCapabilitiesTitle.let { if(!it.hasOnClickListeners()) it.setOnClickListener(this) }
        enableInitialAvatars.isChecked =
            preferences.getBoolean("initial_avatars_enabled", false)
        // On the first call this is set before its listener is attached, so the initial load does
        // not reach onCheckedChanged. On later resumes the listener is already present.
        enableFakeBroadcastKeys.isChecked = preferences.getBoolean("fake_broadcast_keys_enabled", false)
        enableFakeBroadcastKeys.setOnCheckedChangeListener(this)
    }

    /**
     * A null buttonView gives a null id, which matches no branch, so nothing is written.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.enable_screenshots_state -> {
                // The permission request is only made when switching on without storage
                // permission. The preference is written straight away either way, before the
                // request completes.
                if (enableScreenshotsState.isChecked) {
                    if (!permissionService.hasStoragePermission()) {
                        permissionService.requestStoragePermission(this)
                    }
                }
                preferences.putBoolean(
                    "screenshots_enabled",
                    enableScreenshotsState.isChecked
                )
                // Re-reads all five privacy switches from preferences after the write.
                refreshPrivacySwitches()
            }
            R.id.enable_video_state -> {
                preferences.putBoolean("video_enabled", enableVideoState.isChecked)
                refreshPrivacySwitches()
            }
            R.id.enable_session_info_state -> {
                preferences.putBoolean("dev_enable_session_info", enableSessionInfoState.isChecked)
            }
            // Each TURN or STUN write re-runs refreshTurnSettings, which re-applies all three
            // stored values.
            R.id.force_turn_state -> {
                preferences.putBoolean("force_turn_enabled", forceTurnState.isChecked)
                refreshTurnSettings()
            }
            R.id.enable_stun_state -> {
                preferences.putBoolean("stun_enabled", enableStunState.isChecked)
                refreshTurnSettings()
            }
            R.id.enable_turn_state -> {
                preferences.putBoolean("turn_enabled", enableTurnState.isChecked)
                refreshTurnSettings()
            }
            R.id.enable_global_font_size_state -> {
                preferences.putBoolean("global_font_size_enabled", enableGlobalFontSizeState.isChecked)
                refreshPrivacySwitches()
            }
            R.id.enable_notification_previews -> {
                preferences.putBoolean("allow_notification_previews", enableNotificationPreviews.isChecked)
                // Both notification preview keys always receive the same value from this one
                // switch.
                preferences.putBoolean("show_notification_previews", enableNotificationPreviews.isChecked)
            }
            R.id.enable_fake_broadcast_keys -> {
                preferences.putBoolean("fake_broadcast_keys_enabled", enableFakeBroadcastKeys.isChecked)
            }
            R.id.enable_initial_avatars -> {
                persistInitialAvatars()
            }
            R.id.enable_velvator_state -> {
                preferences.putBoolean("velvator_enabled", enableVelvatorState.isChecked)
            }
        }
    }

    override fun onPermissionDenied() {
    }

    override fun onPermissionRationale() {
    }

    /**
     * getOrNull returns null instead of throwing when grantResults is empty.
     */
    override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            107 -> {
                val permission = grantResults.getOrNull(0)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.enable_screenshots_state -> {
                // Flipping isChecked from code fires onCheckedChanged, which then persists the new
                // value.
                enableScreenshotsState.isChecked = !enableScreenshotsState.isChecked
            }
            R.id.change_turn_title -> {
                val editText = AppCompatEditText(this)
                editText.inputType = InputType.TYPE_CLASS_TEXT
                editText.hint = "Enter new TURN server"
                // The field opens with the current TURN server and select-all-on-focus, so typing
                // replaces the whole value.
                editText.setText(TurnServerConfig.getTurnServer())
                editText.setLines(1)
                editText.setPadding(40, 40, 40, 40)
                editText.gravity = Gravity.TOP
                editText.setSelectAllOnFocus(true)
                val builder = AlertDialog.Builder(this, SaltIMApplication.alertDialogThemeResId)
                        .setTitle("TURN Server")
                        .setPositiveButton("Confirm") { _, _ ->
                            TurnServerConfig.setTurnServer(editText.text.toString())
                            refreshTurnSettings()
                        }
                        .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                        .setNeutralButton("Reset") { _, _ ->
                            TurnServerConfig.resetTurnServer()
                            refreshTurnSettings()
                        }
                builder.setView(editText)
                builder.show()
            }
            R.id.see_stats_title -> {
                startActivity(Intent(this, StatisticsActivity::class.java))
            }
            R.id.remote_logging_host_title -> {
                // Create dialog for new remote logging host and port
                val remoteLoggingDialog = AlertDialog.Builder(this)
                remoteLoggingDialog.setTitle("Remote logging")

                // A null host and a port of -1 mean nothing was saved by this dialog yet.
                val persistedHost = preferences.getString("remote_log_host", null)
                var persistedPort = preferences.getInt("remote_log_port", -1)

                // default to current host if none is persisted
                val hostEditText = AppCompatEditText(this).apply {
                    setLines(1)
                    setPadding(40, 40, 40, 40)
                    gravity = Gravity.TOP
                    inputType = InputType.TYPE_CLASS_TEXT
                    // A missing stored host falls back to the logging tree provider's remote host.
                    setText(persistedHost ?: loggingService.timberTreeProvider.getRemoteHost2())
                }

                val portEditText = AppCompatEditText(this).apply {
                    setLines(1)
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setPadding(40, 40, 40, 40)
                    gravity = Gravity.TOP
                    // The port is resolved in order: stored preference, then PrefsHelper.getInt2,
                    // then the provider default. For example, with both lookups returning -1 the
                    // field shows defaultRemotePort. If getInt2 returns 5000, the field shows
                    // 5000.
                    if (persistedPort == -1) {
                        val treeProvider = loggingService.timberTreeProvider
                        persistedPort = if (PrefsHelper.getInt2("remote_log_port", -1) != -1) {
                            PrefsHelper.getInt2("remote_log_port", -1)
                        } else {
                            treeProvider.defaultRemotePort
                        }
                    }
                    setText(persistedPort.toString())
                }

                // Reset only refills the two fields with provider defaults. Nothing is stored
                // until Done is pressed.
                val resetButton = Button(this).apply {
                    text = "Reset"
                    setOnClickListener {
                        hostEditText.setText(loggingService.timberTreeProvider.getRemoteHost2())
                        portEditText.setText(loggingService.timberTreeProvider.defaultRemotePort.toString())
                    }
                }

                // Content
                val pinningOption = CheckBox(this).apply {
                    // The pinning key is read and written under this exact spelling in both
                    // places, so it must stay identical in both.
                    isChecked = preferences.getBoolean("remore_log_pinning_enabled", false)
                    text = "Enable Pinning"
                    setTextColor(ContextCompat.getColor(context, R.color.mainText))
                }

                val remoteInputLl = LinearLayout(this).apply {
                    addView(hostEditText)
                    addView(portEditText)
                    addView(resetButton)
                    addView(pinningOption)
                    orientation = LinearLayout.VERTICAL
                }

                // Add it
                remoteLoggingDialog.setView(remoteInputLl)
                remoteLoggingDialog.setPositiveButton("Done") { _, _ ->
                    preferences.putString("remote_log_host", hostEditText.text.toString())
                    // Empty or non-numeric text, or digits too large for an Int such as
                    // 99999999999, make toIntOrNull return null, so -1 is stored. The next open
                    // then goes through the fallback chain again.
                    preferences.putInt("remote_log_port", portEditText.text.toString().toIntOrNull() ?: -1)
                    preferences.putBoolean("remore_log_pinning_enabled", pinningOption.isChecked)
                }
                // Cancel writes nothing, so any edits in the fields are lost.
                remoteLoggingDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                remoteLoggingDialog.show()
            }
            R.id.crash_title -> {
                // The exception is thrown from a click handler on the main thread and nothing
                // catches it, so it ends the app process.
                throw RuntimeException("Test Crash")
            }
            R.id.audio_capabilities_title -> {
                startActivity(Intent(this, AudioCapabilitiesActivity::class.java))
            }
            R.id.wipe_olm_sessions_title -> {
                // Deletes every stored OLM session record through the DAO, then shows a toast.
                DatabaseManager.getOlmSessionRecordDao().deleteAll()
                showToast("OLM Sessions wiped")
            }
            R.id.create_unread_chats_title -> {
                // The two seeding rows differ only in the boolean passed to seedChats.
                devSettingsService.seedChats(true)
            }
            R.id.create_chats_title -> {
                devSettingsService.seedChats(false)
            }
            R.id.create_fake_groups -> {
                // take(10) uses at most the first ten stored contacts. toHashSet drops duplicate
                // contacts, so a group may get fewer than ten members.
                val members = devSettingsService.contactRepository.contactDao.loadAll().take(10).toHashSet()

                val groups = mutableListOf<Group2>()
                // The loop runs 100 times, from 0 to 99 inclusive. Each group gets a random UUID
                // as its jid and a separate random UUID as its name.
                for (i in 0..99)  {
                    val uuid = UUID.randomUUID().toString()
                    val grp = Group2().apply {
                        setDisbanded(true)
                        setJoined(true)
                        setRemoved(false)
                        setCreated_at(DateTime().toDate())
                        setUpdated_at(DateTime().toDate())
                        setMuted(false)
                        setAdmin(false)
                        setCreatorAlias("Dev User [Main]")
                        setCreatorJid("dev.user@xmpp.example")
                        setName(UUID.randomUUID().toString())
                        setJid(uuid)
                    }

                    // The value returned by insert becomes each member's group_id, so the group
                    // must be inserted before its members.
                    val insert = devSettingsService.groupRepository.groupDao.insert(grp)

                    // Every group gets the same set of contacts, so up to 100 × 10 = 1000 member
                    // rows are inserted.
                    members.forEach { contact ->
                        val member = GroupMember().apply {
                            setGroup(grp)
                            setGroup_id(insert)
                            setHasLeft(false)
                            setAdmin(false)
                            setJid(contact.jid)
                            setNickname(contact.friendlyName)
                            setGroup_jid(grp.jid)
                            setImage(contact.image)
                        }
                        devSettingsService.groupMemberRepository.groupMemberDao.insert(member)
                        grp.resetMembers()
                    }
                }

                devSettingsService.groupRepository.groupDao.insertInTx(*groups.toTypedArray())
                // The log message is fixed and does not report how many rows were actually
                // inserted.
                Timber.i("Created 100 fake group chats")
            }
            R.id.enable_initial_avatars -> {
                // Same path as toggling the switch: store the state, then reload the debug
                // options.
                persistInitialAvatars()
            }
        }
    }

    /**
     * Required by FontSizeListener; a selected font size triggers nothing on this screen.
     */
    override fun onFontSizeSelected() {
    }
}
