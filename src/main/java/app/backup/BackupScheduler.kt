/*
 * Builds a backup file protected by the given password, uploads it, and reports the outcome as
 * EventBus events. It also schedules background backup runs through WorkManager.
 * makeAndUploadBackup writes the file with BackupWriter and hands it to BackupUploader along with
 * a DownloadListener. That listener deletes the local file once the upload reports success or
 * error. scheduleBackup enqueues a one-time BackupWorker tagged "Backup" for the next 5:00, or
 * cancels all work carrying that tag.
 */
package app.backup

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.fenvotor.saltim.workers.backup.BackupWorker

import app.device.PreferenceService
import org.greenrobot.eventbus.EventBus
import app.common.CauseWrapper
import app.common.CheckedCauseWrapper
import app.common.PlaceholderMarker

import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import timber.log.Timber

class BackupScheduler(
    val context: Context,
    val backupBuilder: BackupWriter,
    val preferenceService: PreferenceService
) {

    /**
     * Told once when a backup transfer ends.
     */
    interface DownloadListener {
        fun onError(e: Exception)
        fun onSuccess()
    }

    companion object {
        /**
         * The flag is shared by all instances, and makeAndUploadBackup sets it to true whenever a
         * run starts.
         */
        var backupRunning = true

        /**
         * A missing file is a no-op. Delete failures and exceptions are only logged, so callers
         * never receive an exception from here.
         */
        fun deleteBackupFile(backupFile: File) {
            try {
                if (backupFile.exists()) {
                    if (backupFile.delete()) {
                        Timber.d("Backup file deleted.")
                    } else {
                        Timber.w("Backup file could not be deleted.")
                    }
                }
            } catch (e: Exception) {
                Timber.e("Failed to delete backup file.")
            }
        }
    }

    fun makeAndUploadBackup(context: Context, password: String) {
        backupRunning = true
        val backupFile: File?
        try {
            Timber.d("Making backup.")
            backupFile = backupBuilder.writeBackup(password)
        } catch (e: Exception) {
            val errMsg = String.format(Locale.UK, "Error building backup: %s", e.message)
            Timber.e(errMsg)
            // A build failure posts a CauseWrapper with the exception message, or an empty string
            // when there is none. The run then stops before any upload.
            EventBus.getDefault().post(CauseWrapper(if (e.message.isNullOrEmpty()) "" else e.message!!, e))
            Timber.e(e)
            return
        }
        // A null file ends the run silently, with no event posted.
        if (backupFile == null) {
            return
        }

        try {
            Timber.d("Uploading backup.")
            val backupUploader = BackupUploader()
            // The upload outcome arrives through this listener. Each branch posts its event first
            // and then deletes the local backup file.
            backupUploader.startBackup(context, backupFile, object : DownloadListener {

                override fun onError(e: Exception) {
                    val errMsg = String.format(Locale.UK, "Error uploading backup: %s", e.message)
                    Timber.e(errMsg)
                    EventBus.getDefault().post(CheckedCauseWrapper(if (e.message.isNullOrEmpty()) "" else e.message!!, e))
                    BackupScheduler.deleteBackupFile(backupFile)
                }

                override fun onSuccess() {
                    Timber.d("Upload successful.")
                    EventBus.getDefault().post(PlaceholderMarker())
                    BackupScheduler.deleteBackupFile(backupFile)
                }
            })
        } catch (e: Exception) {
            val errMsg = String.format(Locale.UK, "Error uploading backup: %s", e.message)
            Timber.e(errMsg)
            EventBus.getDefault().post(CheckedCauseWrapper(if (e.message.isNullOrEmpty()) "" else e.message!!, e))
            Timber.e(e)
        }

    }

    fun scheduleBackup(delayMillis: Long) {
        // A zero or negative delay only cancels queued work tagged "Backup" and schedules nothing.
        // A positive value schedules a run, whose delay is measured to the next 5:00.
        if (delayMillis <= 0) {
            Timber.d("Cancelling any current backup work.")
            WorkManager
                .getInstance(context)
                .cancelAllWorkByTag("Backup")
            return
        }
        val currentDate = Calendar.getInstance()
        val dueDate = Calendar.getInstance()
        // Set Execution around 5:00 AM
        dueDate.set(Calendar.HOUR_OF_DAY, 5)
        dueDate.set(Calendar.MINUTE, 0)
        dueDate.set(Calendar.SECOND, 0)
        // If 5:00 today has already passed, the run moves to tomorrow. At 22:30 the due time
        // becomes tomorrow 05:00, giving 6.5 h = 23,400,000 ms. At 03:00 it stays today, giving
        // 7,200,000 ms.
        if (dueDate.before(currentDate)) {
            dueDate.add(Calendar.HOUR_OF_DAY, 24)
        }
        val timeDiff = dueDate.timeInMillis - currentDate.timeInMillis

        // The work waits for an unmetered network, a battery that is not low and storage that is
        // not low. It does not require charging or an idle device.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(BackupWorker::class.java)
            .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .addTag("Backup")
            .build()

        Timber.i("[BACKUP] Scheduling backup for: $dueDate")
        // Each call enqueues a new request. Earlier requests stay queued unless a non-positive
        // delay cancels the tag.
        WorkManager
            .getInstance(context)
            .enqueue(workRequest)
    }
}
