package conversation.viewholder

import android.graphics.drawable.BitmapDrawable
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads the high-resolution thumbnail on the caller's thread, which is Dispatchers.IO from
 * showImage, then sets it on Main because views may only be touched there.
 */
class ShowImageCoroutine(
    private val scope: CoroutineScope,
    private val viewHolder: ImageMessageViewHolder,
    private val message: Message2
) {

    fun invokeSuspend() {
        val imageData = viewHolder.fileService.getHighResThumbnail(message.attachment)
        val drawable = BitmapDrawable(viewHolder.itemView.context.resources, imageData)
        scope.launch(Dispatchers.Main) {
            // A holder rebound to another attachment meanwhile keeps its own image.
            if (viewHolder.message.attachment.id == message.attachment.id) SetDrawableCoroutine(viewHolder, drawable).invokeSuspend()
        }
    }

    /**
     * Runs on the main thread and only swaps the image view's drawable.
     */
    class SetDrawableCoroutine(private val viewHolder: ImageMessageViewHolder, private val drawable: BitmapDrawable) {
        fun invokeSuspend() {
            // Only update if the image view does not already show this drawable
            if (viewHolder.messageImage.drawable != drawable) {
                viewHolder.messageImage.setImageDrawable(drawable)
            }
        }
    }
}
