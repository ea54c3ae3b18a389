package app.chat.broadcast

import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads the high resolution thumbnail of the holder's attachment and shows it
 * on the main thread.
 */
fun showPreviewCoroutine(scope: CoroutineScope, holder: BroadcastMessageAdapter2.BroadcastFileViewHolder) {

    val getThumbBitmap = holder.fileService.getHighResThumbnail(holder.attachment)
    val postImage = BitmapDrawable(holder.itemView.context.resources, getThumbBitmap)
    scope.launch(Dispatchers.Main) {
        if (holder.pdfPreview.drawable != postImage) {
            holder.pdfPreview.setImageDrawable(postImage)
        }
    }
}
