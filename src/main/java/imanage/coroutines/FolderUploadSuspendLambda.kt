package imanage.coroutines

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import timber.log.Timber

private suspend fun IManageFolderFragmentViewModel.uploadFolderFile(senderId: String) {
    try {
        val msgFile = messageExportService.createFile(senderId)
        uploadFile(msgFile)
    } catch (e: Exception) {
        Timber.e(e)
        // If the message file fails, attachments are skipped; a failed attachment upload is only
        // logged.
        return
    }
    try {
        uploadAttachments(senderId)
    } catch (e: Exception) {
        Timber.e(e)
    }
}
