package app.localattachments

import app.files.FileService
import java.io.File

/**
 * Deletes downloaded attachments from the app's files directory.
 */
class LocalAttachmentDeleter(val fileService: FileService) {

    /** Deletes [files] and returns how many bytes that freed; a file that stays counts nothing. */
    fun delete(files: List<File>): Long {
        var freed = 0L
        for (file in files) {
            val length = file.length()
            if (file.delete()) freed += length
        }
        return freed
    }
}
