/*
 * Reports a tapped image tile's message along with the holder's position, read at click time;
 * RecyclerView gives -1 when the holder has no current position.
 */
package app.chat.broadcast

import android.view.View
import com.fenvotor.saltim.db.Message2 as Message
import timber.log.Timber

class MessageClickListener(
    private val holder: MediaFeedAdapter.ImageViewHolder,
    private val listener: MediaFeedAdapter.OnItemClickListener,
    private val message: Message
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val pos = holder.adapterPosition
        Timber.v("Tapped pos: $pos")
        listener.onItemClick(message, pos)
    }
}
