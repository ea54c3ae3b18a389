/*
 * Supplies BaseBackupService with the notification texts, icon and id, and starts RestoreRunnable
 * on a new thread in performWork. It then follows the restore through EventBus events, which are
 * delivered on the main thread. Velocity events move the progress, and an EmptyHolder, CauseHolder
 * or NonNullCauseWrapper event each ends the service.
 */
package com.fenvotor.saltim.services.backup

import android.content.Intent
import app.backup.RestoreManager
import app.backup2.BaseBackupService
import app.backup2.RestoreRunnable
import app.common.CauseHolder
import app.common.EmptyHolder
import app.common.NonNullCauseWrapper
import app.common.Velocity
import app.di.AppComponent
import app.di.BaseApplication
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Foreground service that downloads the backup and restores it with the password in
 * [EXTRA_PASSWORD], showing the progress as a notification. It stops once the restore has
 * succeeded or failed.
 */
class RestoreBackupService : BaseBackupService() {

    companion object {
        const val EXTRA_PASSWORD = "PASSWORD"
        const val NOTIFICATION_ID = 758
    }

    override val title: Int = R.string.restore_backup
    override val message: Int = R.string.restoring_backup
    override val icon: Int = R.drawable.ic_download
    override val notificationId: Int = NOTIFICATION_ID

    val restoreManager: RestoreManager by lazy {
        ((application as BaseApplication).generatedComponent() as AppComponent).backupSigner.get()
    }

    override fun performWork(intent: Intent) {
        // The password extra must be present: !! throws a NullPointerException when it is missing.
        Thread(RestoreRunnable(this, intent.getStringExtra(EXTRA_PASSWORD)!!)).start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestoreProgress(event: Velocity) {
        // dy and dx are truncated to Int, and dx is then raised to at least 1, so a dx of 0 is
        // sent as 1.
        updateProgress(R.string.restoring_backup, event.dy.toInt(), event.dx.toInt().coerceAtLeast(1))
    }

    /**
     * Success and both failures end the service the same way, and the event's content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestored(event: EmptyHolder) {
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestoreFailed(event: CauseHolder) {
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFailed(event: NonNullCauseWrapper) {
        stopSelf()
    }
}
