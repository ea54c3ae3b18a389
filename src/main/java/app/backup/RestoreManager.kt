/*
 * Places restore files in a restore folder under the app's private files directory, and starts a
 * restore once a backup is downloaded. decryptBackup posts a DownloadedFileRef event and returns
 * at once. The restore itself runs on a new thread through BackgroundTask, which reports its
 * outcome as an EmptyHolder or CauseHolder event.
 */
package app.backup

import com.fenvotor.saltim.SaltIMApplication
import app.backup.RestoreReader as BackupDecrypter
import app.common.DownloadedFileRef
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.Locale

class RestoreManager(
    val backupDecrypter: BackupDecrypter
) {

    companion object {
        @JvmStatic
        fun restoreDirectory(): File {
            return File(SaltIMApplication.AppHelper.getInstance().applicationContext.filesDir, "restore")
        }

        @JvmStatic
        fun deleteRestoreFiles() {
            val dir = restoreDirectory()
            if (dir.exists()) {
                // Only direct children are deleted, and nothing is deleted if the listing fails.
                for (file in dir.listFiles() ?: return) {
                    file.delete()
                    Timber.i("[RESTORE] Deleted restore file: ${file.path}")
                }
            }
        }

        @JvmStatic
        fun newRestoreFile(): File {
            val dir = File(SaltIMApplication.AppHelper.getInstance().applicationContext.filesDir, "restore")

            dir.mkdirs()

            // The name is the current epoch milliseconds, e.g. 1234.json, so two calls in the same
            // millisecond return the same File.
            val restoreFilename = String.format(Locale.UK, "%s.json", Date().time.toString())

            return File(dir, restoreFilename)
        }
    }

    fun decryptBackup(destinationFile: File, password: String) {
        Timber.i("[RESTORE] Download successful.")

        EventBus.getDefault().post(DownloadedFileRef(destinationFile))

        Thread(BackgroundTask(this, destinationFile, password)).start()
    }

}
