/*
 * Gives every list item the same padding derived from the media_offset dimension: a quarter of it
 * on each side and half above and below.
 */
package app.chat.broadcast

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.ui.activities.BaseActivity
import fenvotor.com.saltim.R
import timber.log.Timber

class ListSpacingItemDecoration(activity: BaseActivity) : RecyclerView.ItemDecoration() {
    private val spacing = activity.resources.getDimensionPixelSize(R.dimen.media_offset)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildViewHolder(view).adapterPosition
        // Integer division rounds down: an offset of 18 px gives 4 px on each side and 9 px top
        // and bottom. The position is only logged.
        outRect.left = spacing / 4
        outRect.right = spacing / 4
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2

        Timber.d("Position: $position left: ${outRect.left} right: ${outRect.right}")
    }
}
