/*
 * Tracks how many activities are started so it can tell when the app returns to the foreground,
 * and at that moment shows LockScreenActivity if the PIN preference is on and the lock timeout has
 * passed. onActivityStopped and onActivityStarted share startedCount and configChangeActivityName:
 * a stop caused by a configuration change records the activity name, and the next start consumes
 * it, so the count stays balanced. Before locking, the started activity's intent is saved as a URI
 * string under pref_pass_on_intent in default shared preferences. The timeout source depends on
 * whether media was requested.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import peerhandler.PeerHandlerService
import app.calls.signaling.CallManager2
import app.lockscreen.LockScreenAutoLockTimeoutService
import app.lockscreen.LockScreenPauseService
import app.device.PreferenceService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.LockScreenActivity
import timber.log.Timber
import java.util.Date

class AutoLockLifecycleCallbacks(
        private val lockScreenPauseService: LockScreenPauseService,
        private val peerConnectionHelper: CallManager2,
        private val peerHandlerService: PeerHandlerService,
        private val preferenceService: PreferenceService,
        private val autoLockTimeoutService: LockScreenAutoLockTimeoutService
) : Application.ActivityLifecycleCallbacks {
    /**
     * Started activities, not counting configuration-change restarts. A change from 0 is treated
     * as coming to the foreground; for example, A starts (1), B starts (2), A stops (1).
     */
    private var startedCount = 0
    private var configChangeActivityName: String? = null

    override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?
    ) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Matches by simple class name, and the name is cleared on any start. Returning before the
        // increment balances the decrement that onActivityStopped skipped.
        if (configChangeActivityName == activity.javaClass.simpleName) {
            Timber.i("Ignoring activity start as it is the result of a config change")
            configChangeActivityName = null
            return
        } else {
            configChangeActivityName = null
        }

        if (startedCount == 0) {
            Timber.i("[ACT-TRACK] We've foregrounded with activity: " + activity.javaClass.simpleName)
            if (preferenceService.sharedPreferences.getBoolean("pin_enabled", false)) {
                val currentPeer = peerConnectionHelper.currentPeer

                var isOnCall = false
                // Counts as on a call only when a call is active and the started activity is a
                // call screen; a call with any other activity still locks.
                if(peerHandlerService.isInCall(currentPeer)) {
                    if ((activity.javaClass == CallActivity::class.java) || (activity.javaClass == ConferenceCallActivity::class.java)) {
                        isOnCall = true
                    }
                }

                // Only lock when not on a call screen and not already on the lock screen
                if(!isOnCall && (activity.javaClass != LockScreenActivity::class.java)) {
                    val m = lockScreenPauseService

                    Timber.i("[ACT-TRACK] Requesting media: " + m.isMediaRequested + ", passed allowed time: " + isAutoLockTimeoutPassed())

                    //if media was requested, check against pauseService, otherwise check against timeoutService
                    if ((m.isMediaRequested && isAutoLockTimeoutPassed()) || (!m.isMediaRequested && autoLockTimeoutService.isTimeoutPassed)) {
                        val lockNoLaunch = LockScreenActivity.requestCode
                        val intentOld = activity.intent
                        val intent = Intent(activity, LockScreenActivity::class.java)
                        // Assigning flags replaces them, so this is the only flag set.
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        // Keep the original intent so it can be passed on after unlocking
                        if (intentOld != null) {
                            val uri = intentOld.toUri(0)

                            PreferenceManager.getDefaultSharedPreferences(
                                    SaltIMApplication.AppHelper.getInstance().applicationContext)
                                    .edit()
                                    .putString("pref_pass_on_intent", uri)
                                    .apply()
                        }
                        activity.startActivity(intent)
                        // The started activity is finished, so it does not stay on the back stack
                        // under the lock screen.
                        activity.finish()
                    }
                    Timber.i("[LOCK-PAUSE] resetting")
                    m.isPaused = false
                }
            }
        }

        Timber.i("Incrementing numStarted")
        // Incremented even after a lock redirect; the finished activity's own stop decrements it
        // again.
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // A configuration change skips the decrement; the matching start is skipped by name.
        if (activity.isChangingConfigurations) {
            // Ignore the fact we've stopped
            configChangeActivityName = activity.javaClass.simpleName
            return
        }

        startedCount--

        if (startedCount == 0) {
            Timber.i("[ACT-TRACK] We've backgrounded")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * A pausedAt of -1 means no pause, which gives false. Example: pausedAt 10000, now 40000,
     * timeoutMs 20000 gives 30000 > 20000, so true; a difference equal to the timeout gives false.
     */
    fun isAutoLockTimeoutPassed(): Boolean {
        val pauseTime = lockScreenPauseService.pausedAt
        if (pauseTime != -1L) {
            val tm = Date().time
            val difference = tm - pauseTime
            val allowedTime = lockScreenPauseService.timeoutMs.toLong()
            return difference > allowedTime
        }
        return false
    }
}
