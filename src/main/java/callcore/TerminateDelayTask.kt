package callcore

import app.events.GoBackgroundEvent
import com.fenvotor.saltim.SaltIMApplication
import org.greenrobot.eventbus.EventBus

/**
 * Runs a few seconds after a call ended: with no screen of the app in front, the app goes back to
 * being in the background (unavailable), which it could not while the call ran.
 */
class TerminateDelayTask : Runnable {
    override fun run() {
        if (!SaltIMApplication.isForeground) EventBus.getDefault().post(GoBackgroundEvent())
    }
}
