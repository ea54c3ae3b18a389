package files

import app.files.FileService

/**
 * Wrapper class around FileService
 */
class FileServiceWrapper(
    val fileService: FileService
)
