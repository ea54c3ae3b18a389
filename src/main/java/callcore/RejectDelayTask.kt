package callcore

import app.events.GoBackgroundEvent
import com.fenvotor.saltim.SaltIMApplication
import org.greenrobot.eventbus.EventBus

/**
 * Runs a few seconds after an incoming call was rejected from its notification: with no screen of
 * the app in front, the app goes back to being in the background (unavailable).
 */
class RejectDelayTask : Runnable {
    override fun run() {
        if (!SaltIMApplication.isForeground) EventBus.getDefault().post(GoBackgroundEvent())
    }
}
