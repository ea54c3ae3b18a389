/*
 * Uploads the content behind a Uri to a fixed folder id for the stored customer, then posts the
 * outcome as a status string. It first checks that a display name exists and that an input stream
 * can be opened. It then builds a file name with an extension and asks fileService for the size.
 * Only then does it call repository.uploadDocument.
 */
package imanage.coroutines

import com.fenvotor.saltim.attachments.AttachmentUtils
import android.net.Uri
import android.webkit.MimeTypeMap
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.imanage.ui.viewmodel.IManageActivityViewModel
import com.fenvotor.saltim.api.model.ApiResult as Resource
import java.io.File
import timber.log.Timber

internal suspend fun IManageActivityViewModel.uploadFileCoroutine(
    uri: Uri,
) {
    val displayName = AttachmentUtils.getFileName(uri)
    // The stream is opened only to prove that the Uri is readable and is closed at once;
    // uploadDocument receives the Uri, not this stream.
    val inputStream = fileService.context.contentResolver.openInputStream(uri)
    inputStream?.close()
    if(displayName == null || inputStream == null) {
        Timber.e("Failed to get filename($displayName) or input stream for file upload")
        return
    }

    // For a display name of report.PDF the extension is PDF. endsWith with ignoreCase matches
    // ".PDF", so the name is kept as is; a name without that suffix gets ".extension" appended.
    val extension = MimeTypeMap.getFileExtensionFromUrl(File(displayName).absolutePath)!!
    // Upload file name derived from the display name and its extension.
    val filenameWithExtension = if (displayName.endsWith(".$extension", true)) displayName else "$displayName.$extension"

    val fileSize = fileService.getFileSize(uri)
    val customerId = PrefsHelper.getInt("imanage_customer", -1)
    val folderId = "ACTIVE!46"

    val response = repository.uploadDocument(
        customerId,
        folderId,
        uri,
        filenameWithExtension,
        fileSize
    )

    // Each status posts a message, so the UI sees progress and errors; on SUCCESS a message is
    // posted only when data is non-null.
    when (response.status) {
        Resource.Status.SUCCESS -> {
            Timber.i("Upload file success: ${response.data}")
            response.data?.let {
                postStatus("${response.data}")
            }
        }
        Resource.Status.ERROR -> {
            val message = response.message
            Timber.e("Failed to get upload file: $message")
            postStatus("Failed to upload file: $message")
        }
        Resource.Status.LOADING -> {
            Timber.i("Attempting to upload file")
            postStatus("Attempting to upload file")
        }
    }
}
