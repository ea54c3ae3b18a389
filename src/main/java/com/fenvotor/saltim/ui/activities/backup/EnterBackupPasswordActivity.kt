package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import app.databinding.BackupPasswordBinding
import com.fenvotor.saltim.ui.activities.BaseActivity
import fenvotor.com.saltim.R
import viewmodel.BackupPasswordViewModel

/**
 * Asks for the backup password. With [EXTRA_SET_PASSWORD] a new password is typed twice and must
 * match; without it the password of an existing backup is entered once. The password comes back
 * in [EXTRA_PASSWORD] with RESULT_OK.
 */
class EnterBackupPasswordActivity : BaseActivity() {

    companion object {
        const val EXTRA_SET_PASSWORD = "SET_PASSWORD"
        const val EXTRA_PASSWORD = "PASSWORD"
    }

    private val viewModel: BackupPasswordViewModel by viewModels()
    lateinit var binding: BackupPasswordBinding

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_backup_password)
        binding.lifecycleOwner = this
        viewModel.isPasswordSet.value = intent.getBooleanExtra(EXTRA_SET_PASSWORD, false)
        binding.setViewModel(viewModel)

        binding.saveButton.setOnClickListener {
            val password = viewModel.password.value
            when {
                password.isNullOrEmpty() -> Toast.makeText(this, R.string.password_required, Toast.LENGTH_SHORT).show()
                viewModel.isPasswordSet.value == true && viewModel.inputText.value != password ->
                    Toast.makeText(this, R.string.passwords_do_not_match, Toast.LENGTH_SHORT).show()
                else -> {
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PASSWORD, password))
                    finish()
                }
            }
        }
    }
}
