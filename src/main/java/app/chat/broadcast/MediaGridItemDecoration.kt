package app.chat.broadcast

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.ui.activities.MediaFeedActivity
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * Spreads the offset across columns by span index. With spanCount 3, span 1 and offset 12: column
 * 0 gets left 12, right 4; column 2 gets left 4, right 12. Top and bottom take half each, so rows
 * sit a full offset apart.
 */
class MediaGridItemDecoration(activity: MediaFeedActivity) : RecyclerView.ItemDecoration() {
    private val offset = activity.resources.getDimensionPixelSize(R.dimen.media_offset)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildViewHolder(view).adapterPosition
        // Both casts throw unless the RecyclerView uses a GridLayoutManager.
        val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
        val gridLayoutManager = parent.layoutManager as GridLayoutManager
        // Item spanning capacity - width
        val itemSpan = gridLayoutManager.spanSizeLookup.getSpanSize(position).toFloat()
        // Total spans capacity
        val totalSpans = gridLayoutManager.spanCount / itemSpan
        // Current item span index
        val column = layoutParams.spanIndex / itemSpan

        // Left spacing = (total spans capacity - current item span index) / total spans capacity * offset
        outRect.left = ((totalSpans - column) / totalSpans * offset).toInt()
        // Right spacing = (current item span index + 1) / total spans capacity * offset
        outRect.right = ((column + 1) / totalSpans * offset).toInt()
        outRect.top = offset / 2
        outRect.bottom = offset / 2

        Timber.d("Position: $position left: ${outRect.left} right: ${outRect.right}")
    }
}
