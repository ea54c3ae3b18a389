/*
 * Checks off the main thread whether the user has a backup, then opens either the restore screen
 * or the main screen. doInBackground returns true only when the backup_enabled preference is set
 * and fetchMetadata returns a non-empty key collection. A disabled flag, an empty result and any
 * exception all give false. onPostExecute then starts the chosen activity from the application
 * context.
 */
package app.backup

import android.content.Intent
import android.os.AsyncTask
import android.preference.PreferenceManager
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import timber.log.Timber

/**
 * AsyncTask to check whether a backup is available.
 */
class CheckBackupTask : AsyncTask<Void, Void, Boolean>() {

    val preferences = PrefsHelper()

    override fun doInBackground(vararg aVoid: Void): Boolean? {
        // Renames the worker thread so its log lines and stack traces can be told apart.
        Thread.currentThread().name = "App-AT-CheckBackupTask"
        // Only look for a backup if backup is enabled for a customer.
        val backupEnabled = PrefsHelper.getBoolean2("backup_enabled", false)
        if (backupEnabled) {
            Timber.d("Backup is enabled for the customer. Check for an existing backup.")
            try {
                val bucketKeys = BackupRestorer().fetchMetadata(SaltIMApplication.getInstance().applicationContext)
                if (!bucketKeys.isEmpty()) {
                    Timber.d("Backup exists for this user: $bucketKeys")
                    return true
                }
            } catch (e: Exception) {
                // Any error counts as no backup, so the user is sent to the main screen instead of
                // the restore screen.
                Timber.e("Error checking if backup exists: ${e.message}")
                return false
            }

        }
        return false
    }

    override fun onPostExecute(exists: Boolean?) {
        super.onPostExecute(exists ?: false)
        // doInBackground returns a non-null value on every path, so the !! holds.
        if (exists!!) {
            val intent = Intent(SaltIMApplication.getInstance().applicationContext, RestoreBackupActivity::class.java)
            // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
            // empties that task so the restore screen becomes its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            SaltIMApplication.getInstance().applicationContext.startActivity(intent)
        } else {
            Timber.d("No backup exists, or we got an error.")
            if ("example.com.messenger".equals("com.example.partnerapp", true)) {
                PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                    .edit()
                    .putBoolean("remote_logging", false)
                    .apply()
            }

            // The same flags make the main screen the only activity in its task.
            val intent = Intent(SaltIMApplication.getInstance().applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            SaltIMApplication.getInstance().applicationContext.startActivity(intent)
        }
    }

}
