package com.fenvotor.saltim.workers.backup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.backup.BackupScheduler
import app.chat2.SecureStorage
import timber.log.Timber

/**
 * The scheduled backup (BackupScheduler.scheduleBackup): builds and uploads a backup with the
 * password the user set, then schedules the next one.
 */
class BackupWorker(
    context: Context,
    workerParameters: WorkerParameters,
    val backupScheduler: BackupScheduler,
) : Worker(context, workerParameters) {

    companion object {
        const val PASSWORD_KEY = "backup_password"

        /** The backup password, kept in the encrypted preferences; null until one is set. */
        @JvmStatic
        fun loadPassword(context: Context): String? =
            SecureStorage.prefsProvider.getEncryptedPrefs(context).getString(PASSWORD_KEY, null)

        /** Stores the backup password, or removes it when null. */
        @JvmStatic
        fun savePassword(context: Context, password: String?) {
            SecureStorage.prefsProvider.getEncryptedPrefs(context).edit().putString(PASSWORD_KEY, password).apply()
        }
    }

    override fun doWork(): Result {
        val password = loadPassword(applicationContext)
        if (password.isNullOrEmpty()) {
            Timber.w("[BACKUP] No backup password set; scheduled backup skipped.")
            return Result.failure()
        }
        backupScheduler.makeAndUploadBackup(applicationContext, password)
        // The next run is due at the next 05:00.
        backupScheduler.scheduleBackup(1)
        return Result.success()
    }
}
