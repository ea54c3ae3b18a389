/*
 * Queries attachment rows with a video MIME type, a local path and no thumbnail data, renders a
 * frame of each existing file as JPEG and writes the bytes back to that row, one update per video.
 */
package com.fenvotor.saltim.workers

import android.content.Context
import android.graphics.Bitmap
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.media.thumbnailForVideo
import com.fenvotor.saltim.db.AttachmentDao
import com.fenvotor.saltim.db.DatabaseManager
import java.io.ByteArrayOutputStream
import java.io.File
import timber.log.Timber

/**
 * Gives the stored video attachments that have a local file but no thumbnail yet their thumbnail
 * (a JPEG of a frame), once a video has been uploaded.
 */
class VideoThumbnailWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val dao = DatabaseManager.getAttachmentDao()
        val videos = dao.queryBuilder()
            .where(AttachmentDao.Properties.Mime.like("video/%"),
                AttachmentDao.Properties.Thumbnail_data.isNull,
                AttachmentDao.Properties.Local_path.isNotNull)
            .list()
        for (attachment in videos) {
            // A row whose file is gone is skipped, so it still matches the query on a later run.
            if (!File(attachment.local_path).exists()) continue
            try {
                val thumbnail = attachment.thumbnailForVideo() ?: continue
                val bytes = ByteArrayOutputStream()
                // Quality 80 of 100; only the compressed bytes are stored on the row.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
                attachment.thumbnail_data = bytes.toByteArray()
                dao.update(attachment)
            } catch (e: Exception) {
                // One video's failure is logged and the loop moves on to the next.
                Timber.e("Failed to make thumbnail of video attachment %s: %s", attachment.id, e.toString())
            }
        }
        // Success is returned even when some thumbnails failed, so WorkManager does not retry.
        return Result.success()
    }
}
