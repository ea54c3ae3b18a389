/*
 * The start button reads the saved password with BackupWorker.loadPassword. With none, it opens
 * EnterBackupPasswordActivity for a result, and onActivityResult saves the returned password
 * before starting. startBackup resets the view model, runs makeAndUploadBackup on a new thread and
 * schedules the recurring job. Progress and outcome events arrive on the main thread and write to
 * the view model the layout is bound to; the upload event also stores the time under
 * LAST_BACKUP_KEY, which showLastBackup reads back.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import app.backup.BackupScheduler
import app.common.CauseWrapper
import app.common.CheckedCauseWrapper
import app.common.Coordinate
import app.common.Dimensions
import app.common.PlaceholderMarker
import app.databinding.ActivityBackupBinding
import app.di.AppComponent
import app.di.BaseApplication
import app.ui.listeners.ActivityClickListener
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.workers.backup.BackupWorker
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.BackupViewModel

/**
 * The backup screen (settings card, backup notification): starts a backup now, asking for a new
 * password first when none is set, and keeps the nightly backup scheduled; shows the progress of
 * building and uploading, the outcome and the time of the last backup. The backup itself runs on
 * its own thread; its progress and outcome arrive as events while the screen is resumed.
 */
class BackupActivity : BaseActivity() {

    companion object {
        const val REQUEST_SET_PASSWORD = 757
        /**
         * Milliseconds since the epoch; 0 or absent means no backup yet.
         */
        const val LAST_BACKUP_KEY = "last_backup_time"
    }

    val viewModel: BackupViewModel by viewModels()
    lateinit var binding: ActivityBackupBinding

    /**
     * Resolved on first use from the application's component, not while the activity is being
     * constructed.
     */
    val backupScheduler: BackupScheduler by lazy {
        ((application as BaseApplication).generatedComponent() as AppComponent).backupManager()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_backup)
        binding.lifecycleOwner = this
        binding.setCallInfo(viewModel)
        showLastBackup()

        findViewById<View>(R.id.backup_start_backup_button)?.setOnClickListener {
            val password = BackupWorker.loadPassword(this)
            // Null and an empty string both count as no password.
            if (password.isNullOrEmpty()) {
                startActivityForResult(Intent(this, EnterBackupPasswordActivity::class.java)
                    .putExtra(EnterBackupPasswordActivity.EXTRA_SET_PASSWORD, true), REQUEST_SET_PASSWORD)
            } else {
                startBackup(password)
            }
        }
        findViewById<View>(R.id.backup_cancel_button)?.setOnClickListener {
            // Cancel only clears the shared backupRunning flag and resets the screen; the backup
            // thread is not interrupted here.
            BackupScheduler.backupRunning = false
            viewModel.isBusy.value = false
            viewModel.status.value = getString(R.string.backup_cancelled)
        }
        binding.actionText.setOnClickListener(ActivityClickListener(this, 1))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val password = data?.getStringExtra(EnterBackupPasswordActivity.EXTRA_PASSWORD)
        // A cancelled password screen gives RESULT_CANCELED, so nothing is saved or started.
        if (requestCode == REQUEST_SET_PASSWORD && resultCode == Activity.RESULT_OK && password != null) {
            BackupWorker.savePassword(this, password)
            startBackup(password)
        }
    }

    fun startBackup(password: String) {
        // The state is reset before the thread starts, so events from this run land on a cleared
        // screen: progress 0 and no status.
        viewModel.isBusy.value = true
        viewModel.visible.value = true
        viewModel.progress.value = 0
        viewModel.status.value = null
        viewModel.subtitle.value = getString(R.string.backup_preparing)
        // The thread gets the application context, not the activity, so it does not keep a
        // finished screen alive.
        val context = applicationContext
        Thread { backupScheduler.makeAndUploadBackup(context, password) }.start()
        // From now on a backup also runs every night.
        backupScheduler.scheduleBackup(1)
    }

    private fun showLastBackup() {
        val last = preferences.sharedPreferences.getLong(LAST_BACKUP_KEY, 0)
        // With no stored time the text is left empty.
        viewModel.duration.value = if (last == 0L) "" else getString(R.string.backup_last_time,
            DateUtils.formatDateTime(this, last, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
    }

    /**
     * For example, 30 items written of 120 gives 30 * 100 / 120 = 25, and a total of 0 leaves the
     * bar unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackupProgress(event: Coordinate) {
        // Items written of the total.
        if (event.latitude > 0) viewModel.progress.value = (event.longitude * 100 / event.latitude).toInt()
    }

    /**
     * For example, 512 bytes uploaded of 2048 gives 25; the subtitle switches to uploading on
     * every upload event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadProgress(event: Dimensions) {
        viewModel.subtitle.value = getString(R.string.backup_uploading)
        // Bytes uploaded of the file size.
        if (event.width > 0) viewModel.progress.value = (event.height * 100 / event.width).toInt()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploaded(event: PlaceholderMarker) {
        // Stamped with the device clock when the upload event arrives, then shown at once by
        // showLastBackup.
        preferences.sharedPreferences.edit().putLong(LAST_BACKUP_KEY, System.currentTimeMillis()).apply()
        viewModel.isBusy.value = false
        viewModel.progress.value = 100
        viewModel.status.value = getString(R.string.backup_complete)
        showLastBackup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuildFailed(event: CauseWrapper) {
        showFailure()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFailed(event: CheckedCauseWrapper) {
        showFailure()
    }

    /**
     * Shared by both failure events, and the progress bar keeps its last value.
     */
    private fun showFailure() {
        viewModel.isBusy.value = false
        viewModel.status.value = getString(R.string.backup_failed)
    }
}
