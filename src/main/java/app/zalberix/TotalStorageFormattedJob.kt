/*
 * Sums the byte lengths of the entries in the app's files directory that pass isRegularUserFile,
 * then posts the total, formatted by formatStorage, to totalStorage.
 */
package app.zalberix

import app.files.FileService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel
import java.io.File

suspend fun ManageLocalAttachmentsFragmentViewModel.getTotalStorageFormatted() {

    val fileService = storageFileServiceWrapper.fileService

    //calculate sum of all files length in app directory
    var totalSizeBytes: Long = 0
    val appDataDir: File = File(
        SaltIMApplication.AppHelper.getInstance().getFilesDir().getPath()
    )
    // A null result from listFiles() skips the loop, so the posted total is formatStorage(0).
    val files = appDataDir.listFiles()
    files?.forEach { file ->
        if (FileService.isRegularUserFile(file))
            totalSizeBytes += file.length()
    }
    totalStorage.postValue(ManageLocalAttachmentsFragmentViewModel.formatStorage(totalSizeBytes))
}
