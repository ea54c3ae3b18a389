package app.tasks2

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.util.Pair
import app.lifecycle.GlideProvider
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import f2.f_2
import java.io.File

/**
 * The kind value picks the branch: 0 reads first and second as the forwarder and a Pair, and any
 * other value reads them as a BroadcastMessage and its activity. Wrong types throw
 * ClassCastException.
 */
class AttachmentLoader(
    val kind: Int,
    val first: Any,
    val second: Any
): Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val eventForwarder = first as com.google.android.exoplayer2.t_2.a_2
                val outer = eventForwarder.`this$0`
                val pair = second as Pair<*, *>
                // Both Pair members are cast to nullable types, so null components pass through
                // unchanged.
                outer.h.S(pair.first as Int?, pair.second as p4.p_2.b_2?)
            }
            else -> {
                val bm = first as BroadcastMessage
                val activity: NewBroadcastPostActivity = second as NewBroadcastPostActivity
                // If no attachment row is found, only the wait-dialog posts and the resultUri copy
                // run, and resultUri keeps the prior attachmentUri.
                val m = DatabaseManager.getAttachmentDao().load(bm.attachment_id)
                if (m != null) {
                    activity.attachmentName = m.display_name
                    val executor = j2.e.b
                    // A cached local file wins over the remote url, and attachmentPath is set only
                    // in this branch.
                    if (m.local_path != null) {
                        // If cached
                        activity.attachmentUri = Uri.fromFile(File(m.local_path))
                        if (activity.attachmentHelper().hasThumbnail(m)) {
                            val builder = GlideProvider.with(SaltIMApplication.AppHelper.getInstance().applicationContext)
                                .i().p(200, 200).R(m.thumbnail_data)
                            val target = f_2<Bitmap>()
                            builder.H(target, target, builder, executor)
                            ThumbnailUtils.extractThumbnail(target.get(), 200, 200)
                        }
                        activity.attachmentPath = m.local_path
                    } else {
                        activity.attachmentUri = Uri.parse(m.url)
                        if (activity.attachmentHelper().hasThumbnail(m)) {
                            val builder = GlideProvider.with(SaltIMApplication.AppHelper.getInstance().applicationContext)
                                .i().p(200, 200).R(m.thumbnail_data)
                            val target = f_2<Bitmap>()
                            builder.H(target, target, builder, executor)
                            ThumbnailUtils.extractThumbnail(target.get(), 200, 200)
                        }
                    }
                }

                // Both actions are posted in order, so show always runs before hide.
                activity.runOnUiThread{ activity.showPleaseWait() }
                activity.runOnUiThread{ activity.hidePleaseWait() }

                // This copies whichever URI the branch above chose, either the file URI or the
                // parsed url.
                activity.resultUri = activity.attachmentUri
            }
        }
    }
}
