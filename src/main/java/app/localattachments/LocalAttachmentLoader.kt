package app.localattachments

import app.files.FileService
import org.joda.time.DateTime
import java.io.File

/**
 * Finds the downloaded attachments kept in the app's files directory.
 */
class LocalAttachmentLoader(val fileService: FileService) {

    /** The user files last changed more than [months] months ago; with 0, every user file. */
    fun filesOlderThan(months: Int): List<File> {
        var cutoff = DateTime()
        if (months != 0) cutoff = cutoff.minusMonths(months)
        return fileService.context.filesDir.listFiles()
            ?.filter { FileService.isRegularUserFile(it) && DateTime(it.lastModified()).isBefore(cutoff) }
            ?: emptyList()
    }
}
