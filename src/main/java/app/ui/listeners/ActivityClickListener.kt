/*
 * Click listener whose action depends on an integer type given at construction.
 */
package app.ui.listeners

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import imanage.coroutines.IManageModelCallback
import backup.ResetPasswordCallback
import dialog.DialogUtils
import fenvotor.com.saltim.R

/**
 * A click listener for common used action in activities.
 */
@Suppress("LocalVariableName")
class ActivityClickListener(val activity: AppCompatActivity, val type: Int) : View.OnClickListener {
    /**
     * The activity must match the type, because the cast throws otherwise.
     */
    override fun onClick(v: View?) {
        // The type selects the action: 0 for the iManage activity, anything else for the backup activity.
        when(type) {
            0 -> {
                (activity as IManageActivity).let {
                    val model = it.viewModel
                    // Runs the view model's service with a callback built around the same model.
                    model.iManageService.execute(
                        IManageModelCallback(model))
                }
            }
            else -> {
                (activity as BackupActivity).let {
                    // Opens a reset-password confirmation dialog and passes ResetPasswordCallback
                    // with the activity and the value 1; the last argument is null.
                    DialogUtils.dialogs.createDialog(it, R.string.existing_backups_title,
                        R.string.reset_password_confirmation_message, R.string.reset_password,
                        ResetPasswordCallback(it, 1),null).show()
                }
            }
        }
    }
}
