package com.fenvotor.saltim.ui.main

import dialogs.ConfirmationDialogs
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewModelScope
import app.databinding.RootBaseBinding
import app.calls.ui.CallTabsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.ui.activities.ClientInviteActivity
import com.fenvotor.saltim.ui.activities.SettingsActivity
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import com.fenvotor.saltim.ui.favourites.ui.AddFavouritesActivity
import dagger.hilt.android.AndroidEntryPoint
import dialogs.InfoDialog
import app.dialogs2.NewDeviceDialog
import app.dialogs2.UpgradeDialogs
import notify.dnd.DndAccessChecker
import events.BottomNavUpdateEvent
import app.events.BroadcastEvents
import events.CallEndEvent
import events.CallsChangedEvent
import events.ContactsChangedEvent
import events.ContactsRefreshEvent
import events.ContactsUpdatedEvent
import events.CoreCapabilitiesChangedEvent
import events.GroupUpdatedEvent
import events.RehomeCompleteEvent
import events.RehomeDomainEvent
import events.RoomsUpdatedEvent
import events.SelectMessagesTabEvent
import events.ShowTimerErrorDialogEvent
import events.TimeErrorEvent
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.main.listeners.AlertButtonColorListener
import com.fenvotor.saltim.ui.activities.BaseActivity
import app.main.listeners.DateSettingsClickListener
import app.main.listeners.DismissClickListener
import app.main.listeners.IxrolixConfirmListener
import app.main.listeners.IxrolixRequestListener
import app.messages.MessageRepository
import notifications.ShowNotificationDialogEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permission.PermissionChecker
import app.dialogs.NotDisturbSettingsListener
import app.dialogs.ActionClickListener
import app.calls.BroadcastRepository
import app.calls.CallManager2
import fenvotor.com.saltim.R
import app.main.listeners.IxrolixDialogRunnable
import app.contacts.ContactsFragment
import app.contacts.FragmentInjectTarget
import app.contacts.MessagesFragment
import tasks.DeferredAction
import timber.log.Timber
import app.chat2.AudioHelper
import touchdown.TouchdownManager
import events.UpgradeAvailableEvent
import app.main.listeners.updateMissedCallCount
import app.main.listeners.updateConferenceRooms
import app.main.listeners.syncCloudMessagingToken
import app.main.listeners.TabSelectionListener as e

/**
 * Main screen with the bottom navigation tabs and the floating action buttons.
 */
@AndroidEntryPoint
class MainActivity : BaseActivity() {

    /**
     * Doubles as the "no tab recorded" value for savedSelectedTabId and as the zero threshold that
     * badge counts must exceed.
     */
    companion object {
        const val NO_VALUE = 0
    }

    @Inject
    lateinit var permissionService: PermissionChecker

    @Inject
    lateinit var callRepository: CallManager2

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var broadcastMessageRepository: BroadcastRepository

    @Inject
    lateinit var doNotDisturbService: DndAccessChecker

    val viewModel: MainActivityViewModel by viewModels()

    var savedSelectedTabId = NO_VALUE

    var chatsFragment: FragmentInjectTarget? = null
    var callsFragment: CallTabsFragment? = null
    var broadcastsFragment: MessagesFragment? = null
    var reportsFragment: ContactsFragment? = null
    var fragmentManager: FragmentManager? = null

    var ixrolixDialog: AlertDialog? = null

    var messageTonePlayer: MediaPlayer? = null
    var lastEventTime: Long = 0

    lateinit var fab: FloatingActionButton
    lateinit var videoFab: FloatingActionButton

    lateinit var bottomNavigationView: BottomNavigationView

    /**
     * Get the ids of the tabs whose feature is switched off, these are shown with the disabled icon
     * @return tab ids as an array list in no particular order
     */
    fun getVisibleTabIds(): ArrayList<Int> = arrayListOf<Int>().apply {

        // A tab is added only when its isXTabHidden() check returns false. Contacts reads the
        // contacts_enabled pref directly, defaulting to false, so it is listed unless that pref is
        // true. At most four ids can be returned.
        if (!isMessagesTabHidden()) {
            add(R.id.messages_tab)
        }

        if (!isRecentsTabHidden()) {
            add(R.id.recents_tab)
        }

        if (!isBroadcastsTabHidden()) {
            add(R.id.broadcasts_tab)
        }

        if (!PrefsHelper.getBoolean("contacts_enabled", false)) {
            add(R.id.contacts_tab)
        }
    }


    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SaltIMApplication.getInstance()
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // picks it up.
        setTheme(SaltIMApplication.themeResId)

        viewModel.apply {

            // Any value of zero or below, or a false isMessagesTabHidden(), clears the badge, so a
            // stale count never stays visible.
            unreadMessageCount.observe(this@MainActivity) { value ->
                if (value > 0 && isMessagesTabHidden()) {
                    showBadge(value.toInt(), R.id.messages_tab)
                } else {
                    clearBadge(R.id.messages_tab)
                }
            }
            updateMessagesUnreadCount()

            // The else branch does more than hide the badge. markCallsAsViewed marks every
            // unviewed call as viewed and cancels notifications.
            missedCallCount.observe(this@MainActivity) {
                if (it > 0 && isRecentsTabHidden())
                    updateCallsBadge()
                else markCallsAsViewed()
            }
            updateMissedCallCount()
        }

        // The layout is inflated with no parent and handed to setContentView. The findViewById
        // calls below depend on this and must stay after it, because the fields are non-null.
        val binding: RootBaseBinding = DataBindingUtil.inflate(layoutInflater, R.layout.activity_main, null, false)
        setContentView(binding.root)

        bottomNavigationView = findViewById(R.id.bottom_nav_bar)

        fab = findViewById(R.id.fab)
        videoFab = findViewById(R.id.video_fab)

        preferences.putBoolean("restore_todo", false)

        setSupportActionBar(findViewById(R.id.toolbar_inner))

        // initFragments calls fixSelectedTab, which reads bottomNavigationView, so it must run
        // after that field is assigned.
        initFragments()
        setupBottomNav()
        if (intent.hasExtra("EXTRA_SHOW_MESSAGES_TAB") && intent.getBooleanExtra("EXTRA_SHOW_MESSAGES_TAB", false)) {
            bottomNavigationView.selectedItemId = R.id.messages_tab
        }

        // first_run defaults to true and is cleared before the intro starts, so the intro shows at
        // most once. While backup_enabled is false the flag is left untouched, so the intro can
        // still appear on a later create.
        if (viewModel.preferenceService.getBoolean("first_run", true) && PrefsHelper.getBoolean("backup_enabled", false)) {
            viewModel.preferenceService.putBoolean("first_run", false)
            startActivity(Intent(this, BackupIntroActivity::class.java))
        }

        // This runs in viewModelScope, so it is tied to the view model's lifetime rather than this
        // activity instance.
        viewModel.viewModelScope.launch {
            viewModel.updateConferenceRooms()
            // The account exists by now, so the cloud messaging token reaches the portal.
            viewModel.syncCloudMessagingToken()
        }

        // The messages tab is selected on every create, whatever the extra above chose.
        bottomNavigationView.selectedItemId = R.id.messages_tab
        updateBroadcastBadge()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings_item) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        if (item.itemId == R.id.reports_item) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handler method for MessageReceivedEvent
     * @param event The event to handle
     */
    @Subscribe(priority = 1)
    fun onEvent(event: BroadcastEvents.MessageReceivedEvent) {
        val message = event.message

        // Messages sent from the user's own JID are stopped here with no tone. cancelEventDelivery
        // only works from a POSTING-mode subscriber, which this is by default. With priority 1
        // this handler runs before lower-priority subscribers.
        if (message.handle == preferences.getMyHandle()) {
            EventBus.getDefault().cancelEventDelivery(event)
        } else {
            // Alerts are not cancelled, so they still reach lower-priority subscribers. Non-alerts
            // from others are cancelled after the optional tone.
            if (!message.critical) {
                // poptone support
                if (viewModel.preferenceService.getBoolean("pop_receive", false)) {
                    // After onPause the field still holds the released player, so start() throws
                    // there. The catch swallows it and no tone plays.
                    try {
                        messageTonePlayer?.start() ?: Timber.e("Could not play message tone as either MediaPlayer nor SoundPool was initialised.")
                    } catch (e: Exception) {
                        Timber.e("Could not play message tone as caught an exception, MediaPlayer likely not in correct state")
                    }
                }

                EventBus.getDefault().cancelEventDelivery(event)
            }
        }

        // The broadcast badge is refreshed for every received message, including own and cancelled
        // ones.
        updateBroadcastBadge()
    }

    /**
     * Initialise the fragments as well to make sure the view model for each tab is loaded and ready
     */
    fun initFragments() {
        // create fragments
        chatsFragment = FragmentInjectTarget()
        callsFragment = CallTabsFragment()
        broadcastsFragment = MessagesFragment()
        reportsFragment = ContactsFragment()
        fragmentManager = supportFragmentManager

        // Move off a disabled tab
        fixSelectedTab()
    }

    /**
     * Setup the bottom nav bar and its item selection listener
     */
    fun setupBottomNav() {

        //Reset view navigation.
        bottomNavigationView.menu.clear()
        bottomNavigationView.inflateMenu(R.menu.bottom_nav_bar_menu)
        // This records the selection after the menu has been cleared and reinflated.
        savedSelectedTabId = bottomNavigationView.selectedItemId

        //Show disabled tabs with the disabled icon.
        getVisibleTabIds().forEach {
            // findItem returns null for an id missing from the menu, and that id is then skipped.
            val menuItem = bottomNavigationView.menu.findItem(it)
            menuItem?.run {
                when (it) {
                    R.id.broadcasts_tab -> setIcon(R.drawable.ic_broadcast_tab_disabled)
                    R.id.contacts_tab -> setIcon(R.drawable.ic_contact_tab_disabled)
                    R.id.messages_tab -> setIcon(R.drawable.ic_message_tab_disabled)
                    R.id.recents_tab -> setIcon(R.drawable.ic_recents_tab_disabled)
                }
            }
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(e(this))

        // The reports tab is never shown
        bottomNavigationView.menu.findItem(R.id.reports_tab)?.run {
            isVisible = false
        }
    }

    /**
     * Handler method for MessageReadEvent
     * @param event The event to handle
     */
    @Subscribe(priority = 1)
    fun onEvent(event: BroadcastEvents.MessageReadEvent) {
        Timber.i("Message READ EVENT RECEIVED")
        EventBus.getDefault().cancelEventDelivery(event)

        // Handle the message notifier if enabled and found message
        val message = messageRepository.getMessageById(event.messageId)

        // A message that is not found leaves notifications untouched.
        message?.run {
            when {
                preferences.isMessagesEnabled() && critical -> {
                    // The notification id is the hash of the group JID for group messages and of
                    // related_jid otherwise. If the group is not found, group?.jid is null and its
                    // hashCode() is 0.
                    val hashCode = if (isGroupMessage) {
                        val group = messageRepository.getGroupByJid(group_jid)
                        group?.jid.hashCode()
                    } else {
                        related_jid.hashCode()
                    }
                    Timber.v("Cancelling Critical Message notification")
                    navigator.cancelMessageNotification(hashCode)
                }
                else -> Timber.v("Couldn't cancel critical message notification, messages not enabled")
            }
        }
    }

    /**
     * Handler method for BroadcastCancelledEvent
     * @param event The event to handle
     */
    @Subscribe(priority = 1)
    fun onEvent(event: BroadcastEvents.BroadcastCancelledEvent) {
        Timber.i("ROBIN CRITICAL BROADCAST - BROADCAST READ EVENT RECEIVED")
        EventBus.getDefault().cancelEventDelivery(event)

        // Handle the broadcast notifier if enabled and found message
        val message = event.message

        when {
            // The user's own broadcasts are never cancelled here. They fall through to the else
            // log even when broadcasts are enabled.
            preferences.isBroadcastsEnabled() && message.from != preferences.getMyHandle() -> {
                Timber.v("Cancelling Broadcast notification")
                navigator.cancelCallNotification(message.isAlert)
                BroadcastHelper.markRead(message)
            }
            else -> Timber.v("Couldn't cancel broadcast notification, broadcasts not enabled")
        }

        updateBroadcastBadge()
    }


    /**
     * Set the fab icon depending on which tab is currently in focus
     * @param tabId The id of the tab that is selected
     */
    fun setFabIcon(tabId: Int) {
        when (tabId) {
            R.id.messages_tab -> {
                with (fab) {
                    setImageDrawable(AppCompatResources.getDrawable(this@MainActivity, R.drawable.ic_message))
                }
            }
            R.id.recents_tab -> {
                with (fab) {
                    setImageDrawable(AppCompatResources.getDrawable(this@MainActivity, R.drawable.ic_call))
                }
            }
            R.id.reports_tab -> {
                with (fab) {
                    setImageDrawable(AppCompatResources.getDrawable(this@MainActivity, R.drawable.ic_report))
                }
            }
        }
    }

    /**
     * Enable the fabs depending on the contact count and the selected tab
     */
    fun updateFabState() {
        val contactsExist = DatabaseManager.getContactDao().count() >= NO_VALUE
        if (contactsExist) {
            //Enable both FABs
            videoFab.isEnabled = true
            fab.isEnabled = true
        } else {
            when (bottomNavigationView.selectedItemId) {
                R.id.contacts_tab -> {
                    videoFab.isEnabled = true
                    fab.isEnabled = true
                }
                R.id.messages_tab -> {
                    videoFab.isEnabled = false
                    fab.isEnabled = false
                    videoFab.isEnabled = true
                    fab.isEnabled = true
                }
                R.id.recents_tab -> {
                    videoFab.isEnabled = false
                    fab.isEnabled = false
                    videoFab.isEnabled = false
                    fab.isEnabled = false
                    videoFab.isEnabled = true
                    fab.isEnabled = true
                }
                R.id.reports_tab -> {
                    videoFab.isEnabled = true
                    fab.isEnabled = true
                    videoFab.isEnabled = false
                    fab.isEnabled = false
                    videoFab.isEnabled = false
                    fab.isEnabled = false
                    videoFab.isEnabled = true
                    fab.isEnabled = true
                }
            }
        }
    }


    fun updateCallsBadge() {
        // The count must exceed zero and isRecentsTabHidden() must be true; any other case hides
        // the recents badge.
        val count = callRepository.getUnviewedCallCount()
        if (count > NO_VALUE && isRecentsTabHidden()) {
            showBadge(count.toInt(), R.id.recents_tab)
        } else {
            clearBadge(R.id.recents_tab)
        }
    }

    fun markCallsAsViewed() {

        // Clear notifications
        NotificationHelper.cancelNotification(2, applicationContext)

        // Mark all calls as viewed
        callRepository.callDao.let {
            // This matches calls whose HasBeenViewed column equals 0 (NO_VALUE).
            val query = it.queryBuilder().where(CallDao.Properties.HasBeenViewed.eq(NO_VALUE))
            val calls = query.list()
            for (call in calls) {
                call.hasBeenViewed = true
            }
            // All updates are written in one transaction. The badge recount below runs afterwards,
            // so it sees the new state.
            it.updateInTx(calls)
        }

        // hide badge
        updateCallsBadge()
    }

    fun updateBroadcastBadge() {
        // When this check is false the badge is left as it is, not cleared.
        if (isBroadcastsTabHidden()) {
            val unreadCount = broadcastMessageRepository.getUnreadCount()
            if (unreadCount > NO_VALUE && isBroadcastsTabHidden()) {
                showBadge(unreadCount.toInt(), R.id.broadcasts_tab)
            } else {
                clearBadge(R.id.broadcasts_tab)
            }
        }
    }

    fun clearBadge(tabId: Int) {
        // getOrCreateBadge creates the badge if it is absent, so clearing always has a drawable to
        // act on.
        bottomNavigationView.getOrCreateBadge(tabId).run {
            clearNumber()
            isVisible = false
        }
    }

    fun showBadge(numOfNewMessages: Int, tabId: Int) {
        bottomNavigationView.getOrCreateBadge(tabId)?.run {
            // Colours are set on every call because the rooms dot handler sets the same recents
            // badge to the accent colour.
            badgeTextColor = ContextCompat.getColor(this@MainActivity, R.color.secondary)
            backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.positive_alt)
            isVisible = true
            number = numOfNewMessages
        }
    }

    fun fixSelectedTab() {
        // This only acts when the current selection is in getVisibleTabIds. It then picks the
        // first of messages, recents, broadcasts whose check returns true, and leaves the
        // selection unchanged if none does.
        if (getVisibleTabIds().contains(bottomNavigationView.selectedItemId)) {
            when {
                isMessagesTabHidden() -> bottomNavigationView.selectedItemId = R.id.messages_tab
                isRecentsTabHidden() -> bottomNavigationView.selectedItemId = R.id.recents_tab
                isBroadcastsTabHidden() -> bottomNavigationView.selectedItemId = R.id.broadcasts_tab
            }
        }
    }

    /**
     * Switch the fragment displayed depending on which tab is selected
     * @param fragment The fragment to show
     */
    fun switchFragment(fragment: Fragment?) {
        // This throws if initFragments has not run or the fragment is null.
        // commitAllowingStateLoss avoids the exception after onSaveInstanceState, and such a
        // change may be lost on restore.
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment!!)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Startup a contacts selection activity
     * @param tabId The id of the tab that requested the contacts window
     * @param parentActivity The activity that will startup the contact selector activity
     */
    fun startContactSelector(tabId: Int, parentActivity: MainActivity) {
        // When offline only a toast is shown and no selector opens. The tab id is passed on as
        // COMMS_TYPE.
        if (viewModel.connectionManager.isConnected()) {
            Intent(parentActivity, ContactSelectorActivity::class.java).apply {
                putExtra("COMMS_TYPE", tabId)
                parentActivity.startActivity(this)
            }
        } else {
            Toast.makeText(applicationContext, getString(R.string.cannot_perform_while_offline), Toast.LENGTH_SHORT).show()
        }
    }

    fun checkNotificationPermissions() {
        permissionService.apply {
            when {
                // POST_NOTIFICATIONS is a runtime permission from API 33 onwards. Branches are
                // tried in order, and this one requests both kinds at once and marks both as
                // checked so neither is requested again through these flags.
                dndAccessChecker.isAlertsEnabled() && Build.VERSION.SDK_INT >= 33 -> {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // allow_notifications_asked persists across launches and is set in
                        // onPermissionsAcknowledged. The checked flags live on permissionService.
                        if (!PrefsHelper.getBoolean("allow_notifications_asked", false) && !notificationPermissionChecked) {
                            requestPermissions(this@MainActivity, arrayListOf("CRITICAL_ALERTS", "NOTIFICATIONS"), this@MainActivity)
                            notificationPermissionChecked = true
                            alertPermissionChecked = true
                        }
                    }
                }
                dndAccessChecker.isAlertsEnabled() -> {
                    if (!alertPermissionChecked) {
                        requestPermissions(this@MainActivity, arrayListOf("CRITICAL_ALERTS"), this@MainActivity)
                        alertPermissionChecked = true
                    }
                }
                Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED -> {
                    if (!PrefsHelper.getBoolean("allow_notifications_asked", false) && !notificationPermissionChecked && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                        requestPermissions(this@MainActivity, arrayListOf("NOTIFICATIONS"), this@MainActivity)
                        notificationPermissionChecked = true
                    }
                }
            }
        }
    }

    override fun onPermissionsAcknowledged(permissionsAcknowledged: ArrayList<String>) {
        if (permissionsAcknowledged.contains("NOTIFICATIONS")) {
            // Persisting these flags stops the NOTIFICATIONS request on later launches.
            preferences.putBoolean("allow_notifications_asked", true)
        }

        if (permissionsAcknowledged.contains("CRITICAL_ALERTS")) {
            preferences.putBoolean("override_no_not_disturb_asked", true)
            with(doNotDisturbService) {
                ConfirmationDialogs.create(
                    this@MainActivity,
                    R.string.critical_alerts,
                    R.string.broadcast_alert_bypass_dnd_request,
                    R.string.OK,
                    NotDisturbSettingsListener(promptService, this@MainActivity),
                    ActionClickListener(promptService, 0)
                ).show()
                // This is set after the DND dialog is shown.
                requestingAlertsAccess = true
            }
        }
    }

    /**
     * Method called when back button is pressed. Sends the app to the background
     * instead of closing it.
     */
    override fun onBackPressed() {
        // The task is moved back rather than finished, so this activity stays alive.
        moveTaskToBack(true)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Either a sticky RehomeDomainEvent or a saved ixrolix_domain triggers the task.
        // ixrolixEvent may be null when only the pref is set.
        val ixrolixEvent = EventBus.getDefault().getStickyEvent(RehomeDomainEvent::class.java)
        if (ixrolixEvent == null && viewModel.preferenceService.getString("ixrolix_domain", null) == null) {
            return
        }
        Timber.i("[IXROLIX] Received domain: %s", viewModel.preferenceService.getString("ixrolix_domain", null))
        // Handler() binds to the current thread's looper, which is the main one here.
        Handler().postDelayed(IxrolixDialogRunnable(ixrolixEvent, this), viewModel.ixrolixDelayMs)
    }

    override fun onResume() {
        super.onResume()

        checkNotificationPermissions()

        fixSelectedTab()

        //Check Touchdown support.
        TouchdownManager.checkTouchdownSupport()

        // A new player is prepared on every resume and released in onPause, so the two must stay
        // paired.
        messageTonePlayer = AudioHelper.createTonePlayer(this)

        bottomNavigationView.menu.findItem(R.id.reports_tab)?.run {
            isVisible = false
        }

        invalidateOptionsMenu()

        // The upgrade flag lives in its own prefs file, not in preferenceService.
        val sharedPreferences = applicationContext.getSharedPreferences("upgrade.prefs", MODE_PRIVATE)
        if (sharedPreferences.getBoolean("upgrade_available", false)) {
            UpgradeDialogs.showUpgradeDialog(this)
        }

        // checkForUpgrade runs on the IO dispatcher, off the main thread.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.checkForUpgrade()
        }

        if (preferences.getBoolean("number_of_devices_changed", false)) {
            viewModel.apply {
                with(doNotDisturbService.promptService) {
                    NewDeviceDialog(this@MainActivity, analyticsService, appScope, deviceService).show()

                    // The flag is reset after showing, so the dialog appears once per device-count
                    // change.
                    preferenceService.putBoolean("number_of_devices_changed", false)
                }
            }
        }

        Handler(mainLooper).postDelayed({ updateFabState() }, 100L)

        viewModel.apply {
            // Once this is true, updateBottomNavBar posts with no delay instead of 2000 ms.
            isFirstResume = true
            updateMessagesUnreadCount()

            updateMissedCallCount()
        }

        updateBroadcastBadge()
    }

    override fun onConnectionEstablished() {
        Timber.d("Connection established")
        if (getVisibleTabIds().size == 5) {
            initFragments()
            setupBottomNav()
        }
    }

    override fun onConnectionLost() {
        Timber.d("Connection lost")
    }

    override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 107) {
            if (!permissionService.hasAllCallPermissions()) {
                Toast.makeText(this, getString(R.string.permissions_cannot_start_call), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.v("onPause")
        // The field is not set to null, so later start() calls hit the released player.
        messageTonePlayer?.release()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowNotificationDialogEvent(@Suppress("UNUSED_PARAMETER") event: ShowNotificationDialogEvent) {
        checkNotificationPermissions()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowTimerErrorDialogEvent(@Suppress("UNUSED_PARAMETER") event: ShowTimerErrorDialogEvent) {
        SaltIMApplication.getInstance()
        val alertDialogThemeRes = SaltIMApplication.alertDialogThemeResId

        val builder = AlertDialog.Builder(this, alertDialogThemeRes)
        builder.setTitle(getString(R.string.clock_error))
        builder.setMessage(getString(R.string.device_date_and_time_incorrect))
        builder.setPositiveButton(R.string.OK, DismissClickListener())
        builder.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.MessageSentEvent) {
        viewModel.updateMessagesUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTabs(@Suppress("UNUSED_PARAMETER") event: CoreCapabilitiesChangedEvent) {
        // The fragments and nav are rebuilt because the tab icons depend on the enabled prefs that
        // capabilities change.
        initFragments()
        setupBottomNav()
        viewModel.updateMessagesUnreadCount()
        viewModel.updateMissedCallCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.BroadcastRefreshEvent) {
        updateBroadcastBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBottomNavBar(event: BottomNavUpdateEvent) {
        // This posts 0 ms after isFirstResume is set, otherwise 2000 ms.
        Handler().postDelayed(
            DeferredAction(2, this, event),
            if (viewModel.isFirstResume) 0L else 2_000L
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.BroadcastReadEvent) = updateBroadcastBadge()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReadEvent(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.MessageReadSyncEvent) {
        viewModel.updateMessagesUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ContactsUpdatedEvent) {
        viewModel.updateMessagesUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ContactsChangedEvent) {
        viewModel.updateMessagesUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: GroupUpdatedEvent) {
        viewModel.updateMessagesUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: BroadcastEvents.StateChangedEvent) {
        viewModel.updateMessagesUnreadCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: CallsChangedEvent) {
        updateCallsBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: CallEndEvent) {
        updateCallsBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: UpgradeAvailableEvent) {
        UpgradeDialogs.showUpgradeDialog(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(
        @Suppress("UNUSED_PARAMETER")
        event: SelectMessagesTabEvent
    ) {
        bottomNavigationView.selectedItemId = R.id.messages_tab
    }

    // Shows a dot badge on the recents tab while there are rooms
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RoomsUpdatedEvent) {
        // An empty room list hides the dot.
        val shouldShowDotBadge = event.rooms.size > NO_VALUE
        bottomNavigationView.getOrCreateBadge(R.id.recents_tab).run {
            backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.accent)
            isVisible = shouldShowDotBadge
        }
        // The count badge is the same drawable, so updateCallsBadge decides final visibility. A
        // non-positive count hides the dot as well.
        updateCallsBadge()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ContactsRefreshEvent) {
        updateFabState()
    }

    // <editor-fold defaultstate="collapsed" desc="Re-Home Capability">
    fun showIxrolixRequest(newProfile: String) {
        // The dialog is kept in ixrolixDialog and never cleared here, so later requests do not show
        // another.
        if (ixrolixDialog == null) {
            val dialogBuilder = AlertDialog.Builder(this)

            ixrolixDialog = dialogBuilder.apply {
                setTitle("Re-Home")
                setMessage("We need to move you to your new server. Please do not interact with the application until this process is complete")
                setPositiveButton("Ok", IxrolixRequestListener(this@MainActivity, newProfile))
                setCancelable(false)
            }.create()

            ixrolixDialog?.show()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(ixrolixEvent: RehomeDomainEvent) {
        Timber.v("ALEX-RH: Ixrolix Showing ixrolix requested dialog")
        // The sticky event is removed before showing, so re-registration does not show it again
        // and onPostResume then sees null.
        EventBus.getDefault().removeStickyEvent(ixrolixEvent)
        showIxrolixRequest(ixrolixEvent.newProfile)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(ixrolixCompleteEvent: RehomeCompleteEvent) {
        Timber.v("ALEX-RE-HOME: Got IxroLixComplete event")
        // The completion dialog only appears if a ixrolix dialog was created here. Otherwise the
        // sticky event is kept for the next registration.
        ixrolixDialog?.apply {
            if (isShowing) {
                ixrolixDialog?.dismiss()
            }

            val dialogBuilder = AlertDialog.Builder(this@MainActivity)
            dialogBuilder.run {
                setTitle("Process Complete!")
                setMessage("Your 're-home' has completed. Please tap 'Dismiss' to shutdown the app. Please restart afterwards to continue using the app")
                setPositiveButton("Dismiss", IxrolixConfirmListener(this@MainActivity))
                setCancelable(false)
            }
            dialogBuilder.show()

            EventBus.getDefault().removeStickyEvent(ixrolixCompleteEvent)
        }
    }

    fun showInfoDialog(message: String) {
        InfoDialog(this, message).show()
    }
    // </editor-fold>

    /**
     * Shows the add favourites screen
     * @param view The view that was clicked
     */
    @Suppress("UNUSED_PARAMETER")
    fun openAddFavourites(view: View) {
        startActivity(Intent(
            this@MainActivity,
            AddFavouritesActivity::class.java
        ))
    }

    @Suppress("UNUSED_PARAMETER")
    fun openClientInvites(view: View) {
        startActivity(Intent(
            this@MainActivity,
            ClientInviteActivity::class.java
        ))
    }

    fun showFab() {
        if (fab.visibility != View.VISIBLE) {
            fab.show()
        }
    }

    fun hideFab() {
        if (fab.visibility == View.VISIBLE) {
            fab.hide()
        }
    }

    fun hideVideoFab() {
        if (videoFab.visibility == View.VISIBLE) {
            videoFab.hide()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TimeErrorEvent) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.apply {
            setTitle(getString(R.string.incorrect_time_title))
            setMessage(getString(R.string.incorrect_time_description))
            setNeutralButton(getString(R.string.incorrect_time_title), DateSettingsClickListener(this@MainActivity))
            setPositiveButton("OK", DismissClickListener())
            setCancelable(false)
        }
        val dialog = dialogBuilder.create()
        dialog.setOnShowListener(AlertButtonColorListener(dialog, this))

        dialog.show()
        // The sticky event is removed so the dialog is not shown again when the activity
        // re-registers.
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * These return the enabled preference unchanged, so true here means the feature is enabled.
     */
    fun isBroadcastsTabHidden(): Boolean = viewModel.preferenceService.isBroadcastsEnabled()

    fun isRecentsTabHidden(): Boolean = viewModel.preferenceService.isCallsEnabled()

    fun isMessagesTabHidden(): Boolean = viewModel.preferenceService.isMessagesEnabled()

}
