/*
 * Counts the entries in the app's files directory that pass isRegularUserFile and posts the count
 * as a string to totalAttachments.
 */
package app.zalberix

import app.files.FileService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel
import java.io.File

suspend fun ManageLocalAttachmentsFragmentViewModel.getTotalAttachments() {
    val fileService = fileServiceWrapper.fileService

    //get number of files in app directory
    val files = mutableListOf<File>()
    val appDataDir: File = File(
        SaltIMApplication.AppHelper.getInstance().getFilesDir().getPath()
    )
    // listFiles() returns null when the directory cannot be listed, which leaves the count at 0.
    appDataDir.listFiles()?.forEach { file ->
        if (FileService.isRegularUserFile(file))
            files.add(file)
    }
    val filesCount = files.size
    totalAttachments.postValue(filesCount.toString())
}
