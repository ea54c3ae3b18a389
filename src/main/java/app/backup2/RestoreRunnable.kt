/*
 * Runs a restore for a RestoreBackupService. If the restore directory already holds a file, that
 * file is decrypted with the backup key and nothing is downloaded. Otherwise a new restore file is
 * created, and BackupRestorer downloads into it with a DownloadCallback built from the same
 * manager, file and key. Any exception is logged and posted on the default EventBus as a
 * NonNullCauseWrapper.
 */
package app.backup2

import android.text.TextUtils
import app.backup.BackupRestorer
import app.backup.DownloadCallback
import app.backup.RestoreManager
import app.common.NonNullCauseWrapper
import com.fenvotor.saltim.services.backup.RestoreBackupService
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.File
import java.util.Locale

/**
 *
 * Handles restore logic.
 */
class RestoreRunnable(
    private val service : RestoreBackupService,
    private val backupKey : String) : Runnable {

    override fun run() {
        val restoreManager = service.restoreManager

        // Download backup to specified location.
        try {
            Timber.d(( "[RESTORE] Downloading backup.") )
            val downloadFile : File?
            val backupRestorer = BackupRestorer()
            val backupFiles = RestoreManager.restoreDirectory().listFiles()
            if (backupFiles != null && backupFiles.isNotEmpty()) {
                Timber.d(( "[RESTORE] We already have the backup file. Using it instead of downloading again.") )
                // The directory is listed again here and its first entry is used. listFiles gives
                // no fixed order, so if there are several files, which one is decrypted is not
                // fixed.
                downloadFile = RestoreManager.restoreDirectory().listFiles()?.get(0)
                if (downloadFile != null) {
                    restoreManager.decryptBackup(downloadFile, backupKey)
                }
            } else {
                Timber.d(( "[RESTORE] Creating local restore file to download backup.") )
                downloadFile = RestoreManager.newRestoreFile()
                backupRestorer.restore(service, downloadFile,
                        DownloadCallback(restoreManager, downloadFile, backupKey))
            }

        } catch (e : Exception) {
            // Log error.
            Timber.e(String.format(Locale.UK, "[RESTORE] Error downloading backup: %s"
                    ,e.message) )

            // A null or empty message becomes "", so the wrapper always gets a non-null string
            // along with the exception.
            EventBus.getDefault().post(NonNullCauseWrapper(if (!TextUtils.isEmpty(e.message)) e.message?:"" else ""
                            ,e))
        }
    }

}
