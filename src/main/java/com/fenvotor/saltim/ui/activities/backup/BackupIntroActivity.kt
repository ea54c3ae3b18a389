package com.fenvotor.saltim.ui.activities.backup

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import app.databinding.BackupIntroBinding
import app.device.PreferenceService
import com.fenvotor.saltim.ui.activities.BaseActivity
import fenvotor.com.saltim.R
import viewmodel.ActionViewModel

/**
 * Shown once on the first run when backup is enabled for the customer: tells what the backup does
 * and leads to the backup screen.
 */
class BackupIntroActivity : BaseActivity() {

    lateinit var preferenceService: PreferenceService
    private val viewModel: ActionViewModel by viewModels()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val binding: BackupIntroBinding = DataBindingUtil.setContentView(this, R.layout.activity_backup_intro)
        binding.lifecycleOwner = this
        viewModel.title.value = getString(R.string.backup_intro_title)
        viewModel.message.value = getString(R.string.backup_intro_message)
        binding.setViewModel(viewModel)
        binding.actionButton.setOnClickListener {
            startActivity(Intent(this, BackupActivity::class.java))
            finish()
        }
    }
}
