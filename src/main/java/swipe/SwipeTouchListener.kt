/*
 * Reports a swipe once a touch on a row ends while the controller's view is shifted at least 25 dp
 * either way.
 */
package swipe

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.absoluteValue

class SwipeTouchListener(private val swipeController: SwipeController, private val viewHolder: RecyclerView.ViewHolder): View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // This is true only on up or cancel, meaning the gesture has finished.
        swipeController.isSwiping = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP

        if (swipeController.isSwiping) {
            if (swipeController.mView.translationX.absoluteValue >= swipeController.dpToPx(25))
                swipeController.listener.onSwiped(viewHolder.bindingAdapterPosition)
        }

        // Returning false leaves the event unconsumed for the view's other handling.
        return false
    }
}
