package swipe

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import conversation.viewholder.MessageViewHolder2
import kotlin.math.min

/**
 * Swipe a message row to the right to reply to it. The row never leaves the list: it follows the
 * finger up to [MAX_SWIPE_DP] and springs back on release, and a pull of at least 25dp (checked by
 * SwipeTouchListener on release) reports the row to [listener].
 */
class SwipeController(val context: Context, val listener: SwipeListener) : ItemTouchHelper.Callback() {

    /** True from the release of a swipe until the row has sprung back. */
    var isSwiping = false

    /** The row being swiped. */
    lateinit var mView: View

    fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (viewHolder is MessageViewHolder2) makeMovementFlags(0, ItemTouchHelper.RIGHT) else 0

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        // A released swipe never completes, so the row returns to its place.
        if (isSwiping) {
            isSwiping = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            recyclerView.setOnTouchListener(SwipeTouchListener(this, viewHolder))
        }
        mView = viewHolder.itemView
        super.onChildDraw(c, recyclerView, viewHolder, min(dX, dpToPx(MAX_SWIPE_DP).toFloat()), dY,
            actionState, isCurrentlyActive)
    }

    companion object {
        const val MAX_SWIPE_DP = 100
    }
}
