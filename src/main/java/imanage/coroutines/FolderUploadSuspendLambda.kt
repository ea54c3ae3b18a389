/*
 * Exports the sender's chat, uploads it, then uploads that sender's attachments. If export or
 * upload fails, the error is logged and attachments are skipped; attachment failures are only
 * logged.
 */
package imanage.coroutines

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import timber.log.Timber

internal suspend fun IManageFolderFragmentViewModel.uploadFolderFile(senderId: String) {
    try {
        val msgFile = iManageMessageExportService.exportChat(senderId)
        uploadFile(msgFile)
    } catch (e: Exception) {
        Timber.e(e)
        return
    }
    try {
        uploadMessageAttachments(senderId)
    } catch (e: Exception) {
        Timber.e(e)
    }
}
