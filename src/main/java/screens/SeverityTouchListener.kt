package screens

import android.view.MotionEvent
import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/** Touching the severity spinner opens its list, so its arrow turns to the open position. */
class SeverityTouchListener(private val activity: NewBroadcastPostActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            activity.setSeverityArrowRotated(true)
        }
        // Not consumed, so the spinner still opens its list.
        return false
    }
}
