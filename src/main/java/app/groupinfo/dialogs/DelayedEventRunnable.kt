package app.groupinfo.dialogs

import com.fenvotor.saltim.ui.activities.CaptureActivity

/**
 * Type 0 is the capture screen after a call ended: the mode switch, which a call disables, is
 * brought up to date. A wrong target fails the cast.
 */
class DelayedEventRunnable(private val target: Any, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> (target as CaptureActivity).updateCaptureModeSwitch()
        }
    }
}
