/*
 * Gathers every attachment id still held by a message or broadcast row into one set, treats every
 * other stored attachment as an orphan, deletes the orphan's file only when it lies under the
 * app's files or cache directory, then removes all orphan rows in one transaction.
 */
package com.fenvotor.saltim.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.MessageDao
import timber.log.Timber
import java.io.File

/**
 * Started once per process start as the unique work "updateAttachments". Removes the attachment
 * rows that no message or broadcast refers to any more, with their files in the app's own storage.
 */
class AttachmentCleanupWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // An attachment referenced by either table lands in this set once and survives.
        val used = HashSet<Long>()
        DatabaseManager.getMessageDao().queryBuilder().where(MessageDao.Properties.Attachment_id.isNotNull())
            .list().forEach { it.attachment_id?.let { id -> used.add(id) } }
        DatabaseManager.getBroadcastMessageDao().queryBuilder().where(BroadcastMessageDao.Properties.Attachment_id.isNotNull())
            .list().forEach { it.attachment_id?.let { id -> used.add(id) } }

        val attachmentDao = DatabaseManager.getAttachmentDao()
        // A row with a null id is never an orphan, so it is neither deleted nor counted.
        val orphans = attachmentDao.loadAll().filter { it.id != null && it.id !in used }
        val appDirs = listOf(applicationContext.filesDir.absolutePath, applicationContext.cacheDir.absolutePath)
        for (attachment in orphans) {
            val path = attachment.file_path ?: continue
            // A path outside both directories keeps its file, yet its row is still removed below.
            if (appDirs.any { path.startsWith(it) }) {
                File(path).delete()
            }
        }
        attachmentDao.deleteInTx(orphans)
        Timber.i("[ATTACHMENTS] Removed %d unreferenced attachments", orphans.size)
        return Result.success()
    }
}
