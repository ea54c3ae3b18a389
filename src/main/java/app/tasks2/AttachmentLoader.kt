/*
 * Fills a NewBroadcastPostActivity's attachment fields from the broadcast message's stored
 * attachment row, then posts show and hide of the wait dialog to the UI thread. A cached file
 * gives a file Uri and a local path, and otherwise the stored url is parsed. Runs as a Runnable so
 * the database read and the thumbnail load stay off the caller's thread.
 */
package app.tasks2

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import app.lifecycle.GlideProvider
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import java.io.File

/**
 * Reads first and second as a BroadcastMessage and its activity; wrong types throw
 * ClassCastException.
 */
class AttachmentLoader(
    val kind: Int,
    val first: Any,
    val second: Any
): Runnable {

    override fun run() {
        // kind is not checked, so every value takes the else branch.
        when (kind) {
            else -> {
                val bm = first as BroadcastMessage
                val activity: NewBroadcastPostActivity = second as NewBroadcastPostActivity
                // If no attachment row is found, only the wait-dialog posts and the initialUri copy
                // run, and initialUri keeps the prior pickedUri.
                val m = DatabaseManager.getAttachmentDao().load(bm.attachment_id)
                if (m != null) {
                    activity.attachmentName = m.display_name
                    // Only the cached case sets attachmentPath. For a remote attachment, any
                    // earlier path stays on the activity.
                    if (m.local_path != null) {
                        // If cached
                        activity.pickedUri = Uri.fromFile(File(m.local_path))
                        if (m.thumbnail_data?.isNotEmpty() == true) {
                            val builder = GlideProvider.with(SaltIMApplication.AppHelper.getInstance().applicationContext)
                                .asBitmap().override(200, 200).load(m.thumbnail_data)
                            // get() blocks until the bitmap loads, so run must execute on a
                            // background thread.
                            val target = builder.submit(200, 200)
                            ThumbnailUtils.extractThumbnail(target.get(), 200, 200)
                        }
                        activity.attachmentPath = m.local_path
                    } else {
                        activity.pickedUri = Uri.parse(m.url)
                        if (m.thumbnail_data?.isNotEmpty() == true) {
                            val builder = GlideProvider.with(SaltIMApplication.AppHelper.getInstance().applicationContext)
                                .asBitmap().override(200, 200).load(m.thumbnail_data)
                            val target = builder.submit(200, 200)
                            ThumbnailUtils.extractThumbnail(target.get(), 200, 200)
                        }
                    }
                }

                // The two posts are queued one after the other, so the dialog is hidden right
                // after it is shown.
                activity.runOnUiThread{ activity.showPleaseWait() }
                activity.runOnUiThread{ activity.hidePleaseWait() }

                // initialUri is copied after the posts are queued, so it records the Uri chosen
                // above or the earlier one.
                activity.initialUri = activity.pickedUri
            }
        }
    }
}
