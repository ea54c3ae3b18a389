package conference

import events.UserRejectedEvent
import org.greenrobot.eventbus.EventBus

/** Closes the conference screen after the invitation was declined from its notification. */
class CloseConferenceRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().post(UserRejectedEvent())
    }
}
