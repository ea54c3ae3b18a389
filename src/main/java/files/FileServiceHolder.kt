package files

import app.files.FileService

/**
 * Holder class that wraps FileService
 */
class FileServiceHolder(
    val fileService: FileService
)
