/*
 * Receives the outcome of a backup download. On error it deletes every file in the restore
 * directory and posts a NonNullCauseWrapper with the exception message, or an empty string when
 * there is none. On success it passes the file and password to decryptBackup.
 */
package app.backup

import android.text.TextUtils
import app.backup.BackupScheduler.DownloadListener
import app.common.NonNullCauseWrapper
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.File
import java.util.Locale

class DownloadCallback(
    val manager: RestoreManager,
    val destinationFile: File,
    val password: String
) : DownloadListener {

    override fun onError(ex: Exception) {
        Timber.e("Download failed.")

        RestoreManager.deleteRestoreFiles()

        val msg = String.format(Locale.UK, "Error downloading backup: %s", ex.message)
        Timber.e(msg)

        EventBus.getDefault().post(NonNullCauseWrapper(if (TextUtils.isEmpty(ex.message)) "" else ex.message!!, ex))
    }

    override fun onSuccess() {
        manager.decryptBackup(destinationFile, password)
    }
}
