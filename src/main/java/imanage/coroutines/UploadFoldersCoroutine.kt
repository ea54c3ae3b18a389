/*
 * Exports the messages for the given event ids and uploads that export, then uploads the selected
 * attachments for the same ids. An export or upload failure stops before the attachments; an
 * attachment failure is only logged.
 */
package imanage.coroutines

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import timber.log.Timber

internal suspend fun IManageFolderFragmentViewModel.uploadFoldersCoroutine(folderEventIds: LongArray) {
    try {
        iManageMessageExportService.exportMessages(folderEventIds).let {
            uploadFile(it)
        }
    } catch (err: Exception) {
        Timber.e(err)
        return
    }

    try {
        uploadSelectedAttachments(folderEventIds)
    } catch (err: Exception) {
        Timber.e(err)
    }
}
