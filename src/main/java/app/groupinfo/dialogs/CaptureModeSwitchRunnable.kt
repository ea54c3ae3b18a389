package app.groupinfo.dialogs

import android.view.View
import com.fenvotor.saltim.ui.activities.CaptureActivity

/**
 * Type 0 is the capture screen's mode switch: posted a second after the switch, it takes away the
 * cover that hides the camera while it is set up again. A wrong target fails the cast.
 */
class CaptureModeSwitchRunnable(private val target: Any, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> (target as CaptureActivity).captureModeCover.visibility = View.GONE
        }
    }
}
