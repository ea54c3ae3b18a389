package com.fenvotor.saltim.imanage.ui.view.fragment

import androidx.lifecycle.viewModelScope
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel
import imanage.coroutines.uploadFolderFile
import imanage.coroutines.uploadFoldersCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the upload dialog, uploads the whole conversation or the selected messages,
 * then hides the dialog and closes the activity.
 */
suspend fun IManageFolderFragment.exportOptions() {
    // Dialog calls and finish() must run on the main thread, whatever dispatcher calls this.
    withContext(Dispatchers.Main) {
        uploadDialog?.show()
    }

    val exportType = sharedViewModel.selectionMode
    if (exportType == IManageSharedViewModel.SelectionMode.ALL) {
        val jid = sharedViewModel.jid
        // join() suspends until the upload ends, so the dialog is not hidden and the activity not
        // finished early.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.uploadFolderFile(jid!!)
        }.join()
    } else {
        val messageIds = sharedViewModel.selectedMessageIds
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.uploadFoldersCoroutine(messageIds!!)
        }.join() // Causes block on function result below.
    }

    withContext(Dispatchers.Main) {
        uploadDialog?.dismiss()

        requireActivity().finish()
    }
}
