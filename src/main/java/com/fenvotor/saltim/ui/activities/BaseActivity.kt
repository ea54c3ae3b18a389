/*
 * Shared base for app screens that turns lifecycle calls, permission results and app-wide EventBus
 * events into overridable hooks. onResume registers the instance with the default bus and onPause
 * unregisters it, so the @Subscribe handlers run only between those two calls. onPostResume posts
 * a ConnectionRestrictedEvent when Data Saver is on, and this same instance then receives it. The
 * other events lead to navigation, dialogs, a status bar recolor or a fresh injector.applyTo call.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.fenvotor.saltim.SaltIMApplication
import app.dialogs2.DialogButtonColorListener
import app.dialogs2.DismissListener
import app.groupinfo.dialogs.ThemedActivity
import app.dialogs2.DataSaverDialog
import app.dialogs2.ResultCallback
import app.events.ConnectionEstablishedEvent
import events.ConnectionFailedEvent
import events.ConnectionLostEvent
import events.ConnectionRestrictedEvent
import events.ForcePinSetupEvent
import events.MainThreadEvent
import events.ScreenshotsDisabledEvent
import events.ScreenshotsEnabledEvent
import events.SuspendedEvent
import app.files.DependencyInjector
import javax.inject.Inject
import app.lockscreen.LockScreenPauseService
import app.notification.service.NotificationService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.profile.AppConfig
import app.profile.ThemeBranding
import fenvotor.com.saltim.R
import app.device.PreferenceService
import app.theme.ThemeResolver
import timber.log.Timber
import java.util.Locale

open class BaseActivity : ThemedActivity(), ResultCallback {

    lateinit var appDataHolder: LockScreenPauseService
    @Inject lateinit var preferences: PreferenceService
    @Inject lateinit var navigator: NotificationService
    @Inject lateinit var colorHelper: ThemeResolver
    @Inject lateinit var injector: DependencyInjector
    @JvmField var subtitle: String? = null

    companion object {
        /**
         * Shared by every BaseActivity through the companion; Android pauses the old screen before
         * resuming the new one, so this reads true while any BaseActivity is between onResume and
         * onPause.
         */
        @JvmField var isResumed: Boolean = false
        /**
         * Set by the first restricted-connection event and never cleared in this class, so later
         * events skip the Data Saver dialog while it stays set.
         */
        @JvmField var restrictedDialogShown: Boolean = false
    }

    open fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    /** Screens that ask for permissions handle the answer here; called after handlePermissionResult. */
    open fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    open fun onPermissionDenied() {}

    open fun onPermissionRationale() {}

    /** The permission groups the user acknowledged in the permission dialog (see onResult). */
    open fun onPermissionsAcknowledged(permissionsAcknowledged: ArrayList<String>) {}

    /**
     * Keeps only the String elements, in order, in a new list; for example ["camera", 7,
     * "location"] becomes ["camera", "location"].
     */
    override fun onResult(list: ArrayList<*>) = onPermissionsAcknowledged(ArrayList(list.filterIsInstance<String>()))

    /**
     * Final, so subclasses cannot skip the fan-out; they override handlePermissionResult and
     * onPermissionsResult, which run in that order after the framework default.
     */
    final override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
        onPermissionsResult(requestCode, permissions, grantResults)
    }

    open fun onConnectionEstablished() {}

    open fun onConnectionLost() {}

    fun setSubtitleText(text: String) {
        subtitle = text
        supportActionBar?.subtitle = text
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Also run on every onResume and on both screenshot events, so whatever it applies is
        // applied again each time.
        injector.applyTo(this)
        Timber.i("[UI] ${javaClass.simpleName} onCreate - Locale: ${Locale.getDefault()}")
        ThemeBranding.applyProfileFor(this, AppConfig.getProfileName())
    }

    open fun applyStatusBarColor() {
        val isBrandedProfile = AppConfig.getProfileName() == "ENVESTNET"
        val peer = colorHelper.callManager.currentPeer
        // Call state wins over branding: a current peer in a call gives positive, otherwise the
        // branded profile name gives its own primary, and any other profile gets the default
        // primary.
        val resId =
                if (colorHelper.peerHandler.isInCall(peer)) R.color.positive
                else if (isBrandedProfile) R.color.primary_envestnet
                else R.color.primary

        with(window) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@BaseActivity, resId)
        }
    }

    /**
     * The default thread mode runs this on the posting thread; the screen opens the suspended
     * screen and finishes, which removes it from the back stack.
     */
    @Subscribe
    open fun onEvent(suspendedEvent: SuspendedEvent) {
        startActivity(Intent(this, ClientSuspendedActivity::class.java))
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @RequiresApi(Build.VERSION_CODES.N)
    open fun onEventConnectionRestricted(connectionRestrictedEvent: ConnectionRestrictedEvent) {
        // Guarded because onPostResume posts this event again on every resume while Data Saver
        // stays on.
        if (!restrictedDialogShown) {
            restrictedDialogShown = true
            DataSaverDialog(this).show()
        }
    }

    @Subscribe
    open fun onEventForcePinSetup(event: ForcePinSetupEvent) {
        // PIN setup opens only when forced PIN is enabled and no PIN is stored; if either check
        // fails, nothing happens.
        if (preferences.getBoolean("force_pin_enabled", false) && preferences.getPin() == null) {
            Timber.v("FORCE_PIN enabled")
            val mode = PassCodeSetupActivity.SetupMode.SETUP
            val launchIntent = Intent(this, PassCodeSetupActivity::class.java)
            launchIntent.putExtra("MODE", mode.toString())
            launchIntent.putExtra("EXTRA_INITIAL", true)
            startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(event: MainThreadEvent) {
        applyStatusBarColor()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(connectionEstablishedEvent: ConnectionEstablishedEvent) {
        Timber.i("[BASE-ACT-CONN] Connection Established")
        onConnectionEstablished()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(connectionLostEvent: ConnectionLostEvent) {
        Timber.i("[BASE-ACT-CONN] Connection Lost")
        onConnectionLost()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(screenshotsEnabledEvent: ScreenshotsEnabledEvent) {
        Timber.v("screenshots enabled")
        injector.applyTo(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(screenshotsDisabledEvent: ScreenshotsDisabledEvent) {
        Timber.v("screenshots disabled")
        injector.applyTo(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(connectionFailedEvent: ConnectionFailedEvent) {
        Timber.d("Received connection failed but we're not deauthorized. Throwing up warning dialog")
        val theme: Int = SaltIMApplication.alertDialogThemeResId

        // Uses the app-wide alert theme; the dialog is not cancelable, so back presses and outside
        // taps don't close it and only its dismiss button does.
        val builder = AlertDialog.Builder(this, theme)
        builder.setTitle("Unable to connect to service")
        builder.setMessage("Please try again later or contact your administrator.")
        builder.setPositiveButton(getString(R.string.dismiss), DismissListener())
        builder.setCancelable(false)

        val dialog = builder.create()
        // Button colors are set in the show listener because an AlertDialog's buttons exist only
        // after it is shown.
        dialog.setOnShowListener(DialogButtonColorListener(dialog, this))
        dialog.show()
    }

    override fun onPause() {
        Timber.i("[UI] ${javaClass.simpleName} onPause")
        super.onPause()
        BaseActivity.isResumed = false
        // After this, no handler runs while the screen is paused, and events posted in the
        // meantime don't reach it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onPostResume() {
        Timber.i("[UI] ${javaClass.simpleName} onPostResume")
        super.onPostResume()
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        if (connectivityManager.restrictBackgroundStatus ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        ) {
            Timber.d("Data Saver enabled.")
            // Posted after onResume has registered this instance, so the main-thread handler above
            // receives it, as does every other registered subscriber.
            EventBus.getDefault().post(ConnectionRestrictedEvent())
        }
    }

    override fun onResume() {
        Timber.i("[UI] ${javaClass.simpleName} onResume")
        super.onResume()
        injector.applyTo(this)
        BaseActivity.isResumed = true
        // EventBus throws on a second register, so the check keeps register and unregister paired
        // across repeated resumes and pauses.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStart() {
        Timber.i("[UI] ${javaClass.simpleName} onStart")
        super.onStart()
        applyStatusBarColor()
    }
}
