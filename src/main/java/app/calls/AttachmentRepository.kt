/*
 * Wraps the attachment DAO from DatabaseManager. Reads and updates go straight to the DAO. The two
 * insert paths are synchronized, so they share the repository instance's lock. Relinking looks up
 * attachments by local path and rewrites each match.
 */
package app.calls

import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.AttachmentDao
import com.fenvotor.saltim.db.DatabaseManager

class AttachmentRepository {
    val attachmentDao: AttachmentDao = DatabaseManager.getAttachmentDao()

    /**
     * Only delegates to loadAttachment, so both return the same result for an id.
     */
    fun getAttachment(id: Long): Attachment? = loadAttachment(id)

    fun loadAttachment(id: Long): Attachment? {
        return attachmentDao.load(id)
    }
    @Synchronized fun insertAttachment(attachment: Attachment?): Long {
        return attachmentDao.insert(attachment)
    }

    @Synchronized fun createAttachment(
        mime: String?, thumbnailData: ByteArray?, url: String?, key: String?,
        size: Int, filename: String?, displayName: String?
    ): Attachment {
        val attach = Attachment()
        attach.thumbnail_data = thumbnailData
        // Content bytes are left null; the attachment carries only thumbnail bytes plus url, key
        // and local_path.
        attach.data = null
        attach.mime = mime
        attach.url = url
        attach.key = key
        attach.size = size
        attach.local_path = filename
        attach.display_name = displayName
        // The id that insert returns is discarded, and the caller gets back the same Attachment
        // object.
        attachmentDao.insert(attach)
        return attach
    }

    fun updateAttachment(attachment: Attachment) {
        attachmentDao.update(attachment)
    }

    /** Find attachments with the filepath of an existing attachment and update with new path and key  */
    fun relinkAttachments(linkedPath: String?, newFilepath: String?, newKey: String?) {
        val builder = attachmentDao.queryBuilder()
        builder.where(AttachmentDao.Properties.Local_path.eq(linkedPath))
        val linkedAttachments = builder.list()
        // Each match is updated in its own call, and no match means no writes. This method is not
        // synchronized, unlike the inserts.
        for (linked in linkedAttachments) {
            linked.local_path = newFilepath
            linked.key = newKey
            updateAttachment(linked)
        }
    }
}
