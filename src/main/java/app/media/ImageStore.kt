package app.media

import app.files.FileService
import com.fenvotor.saltim.db.Message2

/**
 * Built by the object graph over the file service; the conversation screens use it as their
 * messageInfoService, which tells whether the recipient has read a message.
 */
class ImageStore(val fileService: FileService) {

    /** An outgoing message is read once the recipient's read receipt set its read time. */
    fun isReadByRecipient(message: Message2): Boolean = message.read_time != null
}
