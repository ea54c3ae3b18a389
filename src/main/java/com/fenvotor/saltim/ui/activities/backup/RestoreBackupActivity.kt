/*
 * The screen runs a restore in three steps. onCreate binds ContactDetails to the layout.
 * onActivityResult turns a confirmed password into a foreground start of RestoreBackupService. The
 * four event subscribers then update that same ContactDetails. Progress, failure and message are
 * all fields of that one view model, so the layout shows whatever the last handler wrote. Only a
 * restored event clears "restore_todo" and moves on to the main screen.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import app.backup.RestoreManager
import app.common.CauseHolder
import app.common.EmptyHolder
import app.common.NonNullCauseWrapper
import app.common.Velocity
import app.conversation.callbacks.MultiActionClickListener
import app.databinding.RestoreBackupBinding
import app.viewmodel.ContactDetails
import com.fenvotor.saltim.services.backup.RestoreBackupService
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Offered on a fresh install when a backup exists: the restore button asks for the backup password
 * (request 758) and starts RestoreBackupService; skip goes straight to the main screen. Progress and
 * outcome arrive as events while the screen is resumed (BaseActivity registers it then).
 */
class RestoreBackupActivity : BaseActivity() {

    lateinit var backupSigner: RestoreManager
    lateinit var binding: RestoreBackupBinding
    private val details: ContactDetails by viewModels()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_restore_backup)
        // Without a lifecycle owner the binding would not observe the LiveData in details, and
        // progress changes would never reach the layout.
        binding.lifecycleOwner = this
        binding.setDetails(details)
        binding.endButton.setOnClickListener(MultiActionClickListener(this, 2))
        findViewById<View>(R.id.restore_skip_text_view)?.setOnClickListener { openMain() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val password = data?.getStringExtra(EnterBackupPasswordActivity.EXTRA_PASSWORD)
        // The password is read before the other checks. Any other request code, a cancelled result
        // or a missing extra leaves the screen as it was.
        if (requestCode == 758 && resultCode == Activity.RESULT_OK && password != null) {
            // These resets come before the service starts, so a retry after showFailure clears the
            // old error message and shows progress from zero.
            details.failed.value = false
            details.message.value = null
            details.progress.value = 0
            details.inProgress.value = true
            ContextCompat.startForegroundService(this,
                Intent(this, RestoreBackupService::class.java).putExtra(RestoreBackupService.EXTRA_PASSWORD, password))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgress(event: Velocity) {
        // Progress is a percentage: dy 30 with dx 120 gives 30 * 100 / 120 = 25. The guard skips a
        // zero or negative dx, so there is no division by zero.
        if (event.dx > 0) details.progress.value = (event.dy * 100 / event.dx).toInt()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestored(event: EmptyHolder) {
        // The flag is cleared only on success. Both failure paths leave it as it was.
        preferences.putBoolean("restore_todo", false)
        openMain()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestoreFailed(event: CauseHolder) {
        // Restore failures and download failures end in the same state.
        showFailure()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFailed(event: NonNullCauseWrapper) {
        showFailure()
    }

    /**
     * This is the failed state that the next confirmed password in onActivityResult resets.
     */
    private fun showFailure() {
        details.inProgress.value = false
        details.failed.value = true
        details.message.value = getString(R.string.restore_failed)
    }

    private fun openMain() {
        // Clearing the task removes this screen and anything beneath it, so back from the main
        // screen cannot return here.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
