package backup

import android.content.DialogInterface
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.workers.backup.BackupWorker

/**
 * Confirm button of the backup screen's reset-password dialog: forgets the backup password and
 * stops the nightly backup, so the next backup asks for a new password; the old backup no longer
 * counts as the last one.
 */
class ResetPasswordCallback(val activity: BackupActivity, val type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        BackupWorker.savePassword(activity, null)
        activity.backupScheduler.scheduleBackup(0)
        activity.preferences.sharedPreferences.edit().remove(BackupActivity.LAST_BACKUP_KEY).apply()
        activity.viewModel.duration.value = ""
    }
}
