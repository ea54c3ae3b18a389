package app.common

import java.io.File

/**
 * A downloaded file reference
 */
class DownloadedFileRef(downloadedFile: File)
